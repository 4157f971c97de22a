/*
 * Runs a three-actor concurrency test as a harness. The sanity pass first runs each actor once on
 * a single state object. It then lets the config tune the stride count through a resource
 * estimator. internalRun builds strideSize * strideCount pairs of state and result objects shared
 * by three worker threads, which run actor1, actor2 and actor3 over the same indices and meet at
 * WorkerSync checkpoints after every stride. After each round a worker arbitrates and records its
 * third of the results into its own Counter, then clears that third and loops on a fresh
 * WorkerSync, or does a final consume and returns once the round's WorkerSync reports stopping.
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

public final class L1_L2__S2_S3__S3_S1_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Volatile so that a replacement WorkerSync installed by whichever worker wins tryStartUpdate
     * is seen by the others when they read the field at the start of their next round.
     */
    volatile WorkerSync workerSync;
    public L1_L2__S2_S3__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }
    /**
     * Runs the actors once on one state, so a failure is thrown before any timed run, then hands a
     * resource estimator to the config; outcomes from both steps are recorded into result.
     */
    public void sanityCheck(Counter<LLLLL_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }
    /**
     * Runs actor1 once on s, writing into r; the sanity check passes null for t, which is only
     * held so purge can clear it along with s and r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__S2_S3__S3_S1_Test t, s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__S2_S3__S3_S1_Test t, L1_L2__S2_S3__S3_S1_Test s, LLLLL_Result r) {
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
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__S2_S3__S3_S1_Test t, s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__S2_S3__S3_S1_Test t, L1_L2__S2_S3__S3_S1_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }
        public void internalRun() {
            s.actor2();
        }
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__S2_S3__S3_S1_Test t, s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__S2_S3__S3_S1_Test t, L1_L2__S2_S3__S3_S1_Test s, LLLLL_Result r) {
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
     * Starts all three threads on the same state and result before joining any, so the actors run
     * concurrently. Joins in order and rethrows the first failure found, then calls arbiter only
     * after all three have finished, so it sees every actor's writes, and records the single
     * outcome with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> result) throws Throwable {
        L1_L2__S2_S3__S3_S1_Test t = new L1_L2__S2_S3__S3_S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        t1.start();
        t2.start();
        t3.start();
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
        t.arbiter(r);
        result.record(r, 1L);
    }
    /**
     * internalRun returns the change in AllocProfileSupport's allocated-byte reading across a loop
     * that applies actor1 to entries 0 through size - 1.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_actor1(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_actor2(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return (after - before);
        }
        private void evbelix_check_actor3(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
        }
    }
    /**
     * runWith(time, data) pushes a batch of `time` fresh state/result pairs through the three
     * actor threads, then arbitrates and records each one. It adds allocated bytes to data[0] and
     * elapsed nanoseconds to data[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> result;
        public TestResourceEstimator(Counter<LLLLL_Result> r) {
            this.result = r;
        }
        public void runWith(int time, long[] data) {
            // The start readings are taken before the arrays are allocated. data[0] therefore
            // gains both the actor threads' own deltas and this whole-batch delta; for example,
            // actor deltas summing to 100 and a batch delta of 5000 add 5100.
            long timeDelta = System.nanoTime();
            long sizeDelta = AllocProfileSupport.getAllocatedBytes();
            L1_L2__S2_S3__S3_S1_Test[] ss = new L1_L2__S2_S3__S3_S1_Test[time];
            LLLLL_Result[] rs = new LLLLL_Result[time];
            for (int s = 0; s < time; s++) {
                L1_L2__S2_S3__S3_S1_Test t = new L1_L2__S2_S3__S3_S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[s] = r;
                ss[s] = t;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, time);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, time);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, time);
            t1.start();
            t2.start();
            t3.start();
            try {
                t1.join();
                data[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {}
            try {
                t2.join();
                data[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {}
            try {
                t3.join();
                data[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {}
            // Arbitration starts only after all three joins, so no actor is still writing to a
            // state being arbitrated.
            for (int c = 0; c < time; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < time; c++) {
                // Every result is recorded with count 1 into the shared Counter, so outcomes from
                // sizing runs also count toward the test's result.
                result.record(rs[c], 1L);
            }
            timeDelta = System.nanoTime() - timeDelta;
            sizeDelta = AllocProfileSupport.getAllocatedBytes() - sizeDelta;
            data[0] += sizeDelta;
            data[1] += timeDelta;
        }
    }
    /**
     * Any runWith calls the config makes on this estimator record their outcomes into the same
     * result.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> result) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(result));
    }
    /**
     * Allocates size = strideSize * strideCount state/result pairs shared by all three workers;
     * for example, a stride of 4 and a count of 3 give 12 pairs visited as three strides of 4. It
     * starts the workers, sleeps config.time milliseconds when that is positive, then sets
     * control.stopping. The returned threads are still running, and the caller collects their
     * Counters.
     */
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int _stride_size = config.strideSize;
        int _stride_count = config.strideCount;
        int size = _stride_size * _stride_count;
        L1_L2__S2_S3__S3_S1_Test[] ss = new L1_L2__S2_S3__S3_S1_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2__S2_S3__S3_S1_Test t = new L1_L2__S2_S3__S3_S1_Test();
            LLLLL_Result r = new LLLLL_Result();
            ss[c] = t;
            rs[c] = r;
        }
        // Must be assigned before the workers start, because each one reads workerSync at the top
        // of its first round; 3 is the number of workers.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is swallowed, so the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<LLLLL_Result>> ts = new ArrayList<>(3);
        ts.add(new EvbelixThread_actor1(ss, rs, null));
        ts.add(new EvbelixThread_actor2(ss, rs, null));
        ts.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : ts) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // Workers do not read this flag directly; it reaches them through the next WorkerSync
        // built with control.stopping, so each worker finishes its current round and one more
        // before returning.
        control.stopping = true;
        return ts;
    }
    /**
     * Gives worker tid the indices from size*tid/3 up to size*(tid+1)/3. For size 10, tids 0, 1
     * and 2 get [0,3), [3,6) and [6,10), which cover each index exactly once. Each entry is
     * arbitrated and then recorded, with no clearing because no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> result, L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_L2__S2_S3__S3_S1_Test inst, int size, int tid) {
        int from = size * tid / 3;
        int to = size * (tid + 1) / 3;
        for (int c = from; c < to; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            result.record(r, 1L);
        }
    }
    /**
     * Uses the same three-way split as the final consume. Recording happens before r1..r5 are
     * nulled, so the recorded outcome holds the values just produced. The state's x1..x3 and the
     * result's fields are reset to null so the next round starts from null.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> result, L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_L2__S2_S3__S3_S1_Test inst, int size, int tid) {
        int from = size * tid / 3;
        int to = size * (tid + 1) / 3;
        for (int c = from; c < to; c++) {
            LLLLL_Result r = rs[c];
            L1_L2__S2_S3__S3_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            result.record(r, 1L);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }
    /**
     * Worker for actor1. It is an inner class so it can read the enclosing config, control and
     * workerSync, and it returns a Counter holding the outcomes of its own third of the indices.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S2_S3__S3_S1_Test inst;
        public EvbelixThread_actor1(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_L2__S2_S3__S3_S1_Test inst) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.inst = inst;
        }
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Binds to localAffinityMap[0] when local affinity is on. Each round then runs every
         * stride with a checkpoint after it, consumes index third 0, and either returns or takes
         * part in replacing workerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int _stride_size = config.strideSize;
            int _stride_count = config.strideCount;
            int size = _stride_size * _stride_count;
            int stride = config.strideSize;
            Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Reads the field once per round, so every checkpoint and the stopping check use
                // the same WorkerSync even if another worker installs a new one.
                WorkerSync s = workerSync;
                int cycleId = 0;
                for (int c1 = 0; c1 < size; c1 += stride) {
                    evbelix_stride_actor1(c1, c1 + stride);
                    // The checkpoint id grows by 3 per stride, giving 3, 6 and 9 for three
                    // strides; all three workers use the same sequence, so each stride maps to one
                    // shared id.
                    cycleId += 3;
                    s.awaitCheckpoint(cycleId);
                }
                // stopping was fixed when this WorkerSync was built, so every worker holding it
                // takes the same branch.
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 0);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the next
                // WorkerSync, carrying the current control.stopping. Every worker, winner or not,
                // then calls postUpdate on the old one before looping.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * Applies actor1 to indices from through to - 1 of the shared arrays, passing each index's
         * own result object.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c1 = from; c1 < to; c1++) {
                L1_L2__S2_S3__S3_S1_Test s = ss[c1];
                LLLLL_Result r = rs[c1];
                int v = r.evbelix_trap;
                s.actor1(r);
            }
        }
        /**
         * Clears the references to the shared arrays held by this thread.
         */
        public void purge() {
            ss = null;
            rs = null;
            inst = null;
        }
    }
    /**
     * Worker for actor2. It follows the same round and checkpoint protocol as actor1, but binds to
     * localAffinityMap[1] and consumes index third 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S2_S3__S3_S1_Test inst;
        public EvbelixThread_actor2(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_L2__S2_S3__S3_S1_Test inst) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.inst = inst;
        }
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int _stride_size = config.strideSize;
            int _stride_count = config.strideCount;
            int size = _stride_size * _stride_count;
            int stride = config.strideSize;
            Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                // Reads the WorkerSync once per round, so its checkpoints and stopping flag stay
                // consistent for the whole round.
                WorkerSync s = workerSync;
                int cycleId = 0;
                for (int c1 = 0; c1 < size; c1 += stride) {
                    evbelix_stride_actor2(c1, c1 + stride);
                    cycleId += 3;
                    s.awaitCheckpoint(cycleId);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 1);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, size, 1);
                // The same replacement protocol as actor1: at most the winning worker installs a
                // new WorkerSync, and postUpdate is always called on the old one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor2 takes no result object, so only the state array is indexed here.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c1 = from; c1 < to; c1++) {
                L1_L2__S2_S3__S3_S1_Test s = ss[c1];
                s.actor2();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            inst = null;
        }
    }
    /**
     * Worker for actor3. It follows the same round and checkpoint protocol, but binds to
     * localAffinityMap[2] and consumes index third 2, the last range, which ends exactly at size.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__S2_S3__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__S2_S3__S3_S1_Test inst;
        public EvbelixThread_actor3(L1_L2__S2_S3__S3_S1_Test[] ss, LLLLL_Result[] rs, L1_L2__S2_S3__S3_S1_Test inst) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.inst = inst;
        }
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int _stride_size = config.strideSize;
            int _stride_count = config.strideCount;
            int size = _stride_size * _stride_count;
            int stride = config.strideSize;
            Counter<LLLLL_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                // Reads the WorkerSync once per round, so its checkpoints and stopping flag stay
                // consistent for the whole round.
                WorkerSync s = workerSync;
                int cycleId = 0;
                for (int c1 = 0; c1 < size; c1 += stride) {
                    evbelix_stride_actor3(c1, c1 + stride);
                    cycleId += 3;
                    s.awaitCheckpoint(cycleId);
                }
                if (s.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, size, 2);
                    return result;
                }
                evbelix_consume_reinit(result, ss, rs, null, size, 2);
                // The same replacement protocol as the other workers: at most the winning worker
                // installs a new WorkerSync, and postUpdate is always called on the old one.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                s.postUpdate();
            }
        }
        /**
         * actor3 also takes no result object, so each index only runs actor3 on its state.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__S2_S3__S3_S1_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c1 = from; c1 < to; c1++) {
                L1_L2__S2_S3__S3_S1_Test s = ss[c1];
                s.actor3();
            }
        }
        public void purge() {
            ss = null;
            rs = null;
            inst = null;
        }
    }
}
