/*
 * Runs the three actors of the test class on their own threads and tallies arbiter results into
 * counters. The sanity check first runs each actor once on a fresh instance, then lets the config
 * drive a resource estimator that times and measures allocation over batches of instances. The
 * main run allocates strideCount * strideSize instances and results. Three workers each apply one
 * actor to every instance, stride by stride, meeting at checkpoints of a shared WorkerSync. Each
 * worker then consumes its third of the instances through the arbiter and resets them, and it
 * repeats rounds until a WorkerSync marked as stopping comes round.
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

public final class S1_L2_L3__S1_S3__S2_Test_jcstress extends Runner<IIIII_Result> {
    public S1_L2_L3__S1_S3__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs before the resource check, so a failing actor is thrown here before any
     * batch is sized.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance s; the sanity check passes null for t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
         * Dropping the references after the join lets the instance and result be collected while
         * the thread object may still be held.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
        S1_L2_L3__S1_S3__S2_Test t;
        S1_L2_L3__S1_S3__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S1_S3__S2_Test t, S1_L2_L3__S1_S3__S2_Test s, IIIII_Result r) {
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
     * All three actors share one instance and one result, as in a single trial of the real run,
     * and the outcome is recorded once with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        S1_L2_L3__S1_S3__S2_Test t = new S1_L2_L3__S1_S3__S2_Test();
        IIIII_Result r = new IIIII_Result();
        VoidThread v1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread v2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread v3 = new EvbelixThread_APICheck_actor3(null, t, r);
        v1.start();
        v2.start();
        v3.start();

        // Joins in actor order and rethrows the first failure found in that order, so later
        // threads are not purged when an earlier one failed.
        v1.join();
        if (v1.throwable() != null) {
            throw v1.throwable();
        }
        v1.purge();

        v2.join();
        if (v2.throwable() != null) {
            throw v2.throwable();
        }
        v2.purge();

        v3.join();
        if (v3.throwable() != null) {
            throw v3.throwable();
        }
        v3.purge();

        // The arbiter runs only after all three joins, so it reads the fields after every actor
        // has finished.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Applies actor1 to the first s instances of the batch and reports the bytes allocated around
     * that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, s);
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            // The difference of the two readings taken around the loop is the allocation charged
            // to this pass.
            return (endAllocs - startAllocs);
        }

        private void evbelix_check_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, s);
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            return (endAllocs - startAllocs);
        }

        private void evbelix_check_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        int s;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public long internalRun() {
            long startAllocs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, s);
            long endAllocs = AllocProfileSupport.getAllocatedBytes();
            return (endAllocs - startAllocs);
        }

        private void evbelix_check_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, int s) {
            for (int i = 0; i < s; i++) {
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
     * Builds a batch of s fresh instances, runs all three actors over it on their own threads,
     * then runs the arbiter and records every result in the shared counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * d[0] accumulates allocated bytes and d[1] elapsed nanoseconds; both are added to, not
         * overwritten, so the caller can sum several runs.
         */
        @Override
        public void runWith(int s, long[] d) {
            long timeBefore = System.nanoTime();
            long before = AllocProfileSupport.getAllocatedBytes();

            S1_L2_L3__S1_S3__S2_Test[] ss = new S1_L2_L3__S1_S3__S2_Test[s];
            IIIII_Result[] rs = new IIIII_Result[s];
            for (int i = 0; i < s; i++) {
                S1_L2_L3__S1_S3__S2_Test t = new S1_L2_L3__S1_S3__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = t;
                rs[i] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, s);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, s);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, s);
            t1.start();
            t2.start();
            t3.start();

            // If the join is interrupted the catch is empty, so that thread's bytes are not added
            // to d[0] and it is not purged.
            try {
                t1.join();
                d[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }

            try {
                t2.join();
                d[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }

            try {
                t3.join();
                d[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }

            // The arbiter runs over the batch only after all three joins have been attempted.
            for (int i = 0; i < s; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < s; i++) {
                counter.record(rs[i], 1);
            }

            // d[0] also receives the allocation seen by this method's own readings, which cover
            // building the batch, recording the results and the worker threads' loops.
            long timeAfter = System.nanoTime();
            long after = AllocProfileSupport.getAllocatedBytes();
            d[0] += (after - before);
            d[1] += (timeAfter - timeBefore);
        }
    }

    /**
     * The estimator holds the counter, so the results it produces are recorded in the same counter
     * as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Volatile because workers replace it between rounds and every worker rereads it at the start
     * of its next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Starts the workers, sleeps for config.time milliseconds, raises control.stopping and returns
     * the threads while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int stride = config.strideSize;
        // For example strideSize 4 and strideCount 3 give 12 instances, visited as strides [0,4),
        // [4,8) and [8,12).
        int len = config.strideCount * stride;
        S1_L2_L3__S1_S3__S2_Test[] ss = new S1_L2_L3__S1_S3__S2_Test[len];
        IIIII_Result[] rs = new IIIII_Result[len];
        for (int i = 0; i < len; i++) {
            ss[i] = new S1_L2_L3__S1_S3__S2_Test();
            rs[i] = new IIIII_Result();
        }

        // The 3 is the number of worker threads that meet at each checkpoint; the first WorkerSync
        // is never marked as stopping.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A failed attempt to bind is ignored and the run goes on without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }

        // A time of zero or less skips the sleep, so stopping is raised right after the threads
        // start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers do not read this flag directly; it is copied into the next WorkerSync a worker
        // builds, so the round that uses that WorkerSync is the last one.
        control.stopping = true;

        return threads;
    }

    /**
     * Consumes the slice [l * tid / 3, l * (tid + 1) / 3) of instances without resetting them,
     * since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S3__S2_Test t, int l, int tid) {
        // With l = 10 the slices are [0,3), [3,6) and [6,10), so the three tids cover every index
        // once and the last takes the remainder.
        int from = l * tid / 3;
        int to = l * (tid + 1) / 3;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same slice as the final consume, but after the arbiter reads an instance its fields are
     * zeroed so the next round starts from the defaults of a fresh instance.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S3__S2_Test t, int l, int tid) {
        int from = l * tid / 3;
        int to = l * (tid + 1) / 3;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            S1_L2_L3__S1_S3__S2_Test t0 = ss[i];
            t0.arbiter(r);
            // Zeroing runs after the arbiter, which must see the values the actors wrote this
            // round.
            t0.x1 = 0;
            t0.x2 = 0;
            t0.x3 = 0;
            counter.record(r, 1);
            // The result is cleared only after counter.record has used it.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Worker for actor1, bound to unit 0; it also owns slice 0 of the consumption in every round.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test t;

        public EvbelixThread_actor1(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S3__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Each round walks every instance, so numInvocations equals the array length built in
            // internalRun.
            int numInvocations = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            int unit = 0;

            // When local affinity is on, unit 0 binds to the first entry of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once per round, so this round keeps using the same WorkerSync
                // even after another worker installs a new one.
                WorkerSync sync = workerSync;
                int chk = 0;

                // One pass of the outer loop is one stride, such as [4,8) when stride is 4.
                for (int i = 0; i < numInvocations; i += stride) {
                    int from = i;
                    int to = i + stride;
                    evbelix_stride_actor1(from, to);
                    // The checkpoint target grows by 3, the worker count, for each stride, so
                    // after the third stride it is 9.
                    chk += 3;
                    sync.awaitCheckpoint(chk);
                }

                // Checked after every stride of the round has passed its checkpoint, so even the
                // stopping round runs its actor over all instances.
                if (sync.stopping) {
                    break;
                }
                // Runs after the round's last checkpoint, once the actor strides of the round have
                // run.
                evbelix_consume_reinit(counter, ss, rs, null, numInvocations, unit);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying the
                // current control.stopping into it.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            // Reached only from the stopping round, where this worker's slice is consumed without
            // resetting.
            evbelix_ni_consume_final(counter, ss, rs, null, numInvocations, unit);
            return counter;
        }

        /**
         * Iterates [from, to) through local copies of the arrays; only actor1 writes into the
         * result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1_L2_L3__S1_S3__S2_Test t = ss[i];
                IIIII_Result r = rs[i];
                int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor2, bound to unit 1; its actor needs no result, so only the instances are
     * touched in its strides.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test t;

        public EvbelixThread_actor2(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S3__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int numInvocations = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Unit 1 selects the second affinity entry and the middle third of the consumption
            // slice.
            int unit = 1;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int chk = 0;

                for (int i = 0; i < numInvocations; i += stride) {
                    int from = i;
                    int to = i + stride;
                    evbelix_stride_actor2(from, to);
                    chk += 3;
                    sync.awaitCheckpoint(chk);
                }

                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, numInvocations, unit);

                // Whichever worker wins here, including this one, builds the next WorkerSync from
                // control.stopping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, numInvocations, unit);
            return counter;
        }

        /**
         * Calls actor2 on each instance in [from, to); the result array is not used.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1_L2_L3__S1_S3__S2_Test t = ss[i];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

    /**
     * Worker for actor3, bound to unit 2; it consumes the last slice, which takes any remainder of
     * the division by 3.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        S1_L2_L3__S1_S3__S2_Test[] ss;
        IIIII_Result[] rs;
        S1_L2_L3__S1_S3__S2_Test t;

        public EvbelixThread_actor3(S1_L2_L3__S1_S3__S2_Test[] ss, IIIII_Result[] rs, S1_L2_L3__S1_S3__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int numInvocations = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<>();
            // Unit 2 selects the third affinity entry and the slice [l * 2 / 3, l).
            int unit = 2;

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;
                int chk = 0;

                for (int i = 0; i < numInvocations; i += stride) {
                    int from = i;
                    int to = i + stride;
                    evbelix_stride_actor3(from, to);
                    chk += 3;
                    sync.awaitCheckpoint(chk);
                }

                if (sync.stopping) {
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, numInvocations, unit);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, null, numInvocations, unit);
            return counter;
        }

        /**
         * Calls actor3 on each instance in [from, to), writing x2 only.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1_L2_L3__S1_S3__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                S1_L2_L3__S1_S3__S2_Test t = ss[i];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
    }

}
