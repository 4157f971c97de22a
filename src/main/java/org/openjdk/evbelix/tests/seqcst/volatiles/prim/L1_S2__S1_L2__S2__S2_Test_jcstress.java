/*
 * Runs a four-actor concurrency test over many instances of L1_S2__S1_L2__S2__S2_Test and counts
 * how often each IIII_Result outcome occurs. sanityCheck first runs the actors once on a single
 * instance, then runs a sized trial through a ResourceEstimator. internalRun then allocates
 * strideSize*strideCount instances, starts four CounterThread workers, sleeps for config.time
 * milliseconds and raises control.stopping. Each worker sweeps every instance stride by stride,
 * meets the others at a shared WorkerSync after each stride, then arbitrates, records and resets
 * its quarter of the instances before the next round.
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
 * Every outcome is an IIII_Result, and the outcomes are tallied in a Counter keyed by that result.
 */
public final class L1_S2__S1_L2__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Each worker reads this once at the start of every round, and one worker replaces it between
     * rounds. It is volatile so that the replacement is seen by the other workers on their next
     * read.
     */
    volatile WorkerSync workerSync;

    /**
     * The config passed here supplies the stride sizes, run time, affinity settings and spin style
     * read later through this.config.
     */
    public L1_S2__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The two checks run in a fixed order: a single functional pass whose errors propagate, then a
     * sized pass. Both record their outcomes into the same answer counter.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> answer) throws Throwable {
        evbelix_sanityCheck_API(answer);
        evbelix_sanityCheck_Resource(answer);
    }

    /**
     * One-shot thread for the functional check. It runs actor1 once on the shared instance s,
     * writing into r.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        /**
         * evbelix_sanityCheck_API reads throwable() after join and rethrows any failure raised
         * while this runs.
         */
        public void internalRun() {
            s.actor1(r);
        }

        /**
         * Clears the held references once the caller has finished with this thread.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * One-shot thread that runs actor2 once on the shared instance, writing into the same r as
     * actor1.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * One-shot thread that runs actor3 once. actor3 takes no result argument, so r is stored but
     * never passed to it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * One-shot thread that runs actor4 once. Like actor3, it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1_L2__S2__S2_Test t;
        L1_S2__S1_L2__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1_L2__S2__S2_Test t, L1_S2__S1_L2__S2__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs all four actors concurrently on one fresh instance. The threads are joined in order 1
     * to 4, and the first non-null throwable in that order is thrown. A failure in actor3 is
     * therefore reported only if actors 1 and 2 finished cleanly, and a throw leaves the later
     * threads unjoined. arbiter runs only after all four joins, and the single outcome is recorded
     * with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> answer) throws Throwable {
        L1_S2__S1_L2__S2__S2_Test test = new L1_S2__S1_L2__S2__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, test, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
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
        test.arbiter(r);
        answer.record(r, 1);
    }

    /**
     * Worker for the resource check. It runs actor1 on every one of size instances in index order
     * and returns the bytes AllocProfileSupport reports between two reads.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            // The two reads bracket only the loop, so thread startup is not counted. For example,
            // reads of 1000 and 1400 return 400.
            long start_a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long end_a = AllocProfileSupport.getAllocatedBytes();
            return end_a - start_a;
        }

        /**
         * Each instance is touched once by this thread, while the other three resource threads
         * sweep the same arrays at the same time without any checkpoint between them.
         */
        private void evbelix_check_actor1(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation-measuring sweep as the actor1 worker, but it calls actor2 with each
     * instance's result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start_a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long end_a = AllocProfileSupport.getAllocatedBytes();
            return end_a - start_a;
        }

        private void evbelix_check_actor2(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation-measuring sweep, calling actor3, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start_a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long end_a = AllocProfileSupport.getAllocatedBytes();
            return end_a - start_a;
        }

        private void evbelix_check_actor3(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same allocation-measuring sweep, calling actor4, which takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start_a = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long end_a = AllocProfileSupport.getAllocatedBytes();
            return end_a - start_a;
        }

        private void evbelix_check_actor4(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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
     * This estimator is handed to config.adjustStrideCount. Each runWith call performs a complete
     * small run over size instances and reports its cost through refs.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> result;

        public TestResourceEstimator(Counter<IIII_Result> result) {
            this.result = result;
        }

        /**
         * refs[0] accumulates allocated bytes and refs[1] accumulates elapsed nanoseconds. Both
         * are added to rather than overwritten, so repeated calls sum their costs.
         */
        @Override
        public void runWith(int size, long[] refs) {
            long nanos1 = System.nanoTime();
            long allocBytes1 = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1_L2__S2__S2_Test[] ss = new L1_S2__S1_L2__S2__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            // Every index gets its own instance and result, so the four threads share each
            // instance but no result is shared across indices.
            for (int c = 0; c < size; c++) {
                L1_S2__S1_L2__S2__S2_Test s = new L1_S2__S1_L2__S2__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join has its own try block, so an interrupt on one thread does not skip joining
            // the rest. An interrupted join adds nothing to refs[0] and leaves that thread
            // unpurged.
            try {
                t1.join();
                refs[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                refs[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                refs[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                refs[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }
            // arbiter runs only after the joins, so each instance is judged after all four actors
            // have acted on it. Outcomes are then recorded with count 1 each.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                result.record(rs[c], 1);
            }
            long nanos2 = System.nanoTime();
            long allocBytes2 = AllocProfileSupport.getAllocatedBytes();
            // This span covers this thread's own allocations for the arrays, instances and
            // recording. It is added on top of the per-worker figures already summed into refs[0].
            refs[0] += allocBytes2 - allocBytes1;
            refs[1] += nanos2 - nanos1;
        }
    }

    /**
     * Every outcome produced by the estimator's runs also lands in answer, so this check adds to
     * the recorded results.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> answer) throws Throwable {
        ResourceEstimator r = new TestResourceEstimator(answer);
        this.config.adjustStrideCount(r);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, a strideSize of 100 and a strideCount of 5 give 500 instances. Every worker
        // sweeps all 500, not a quarter of them.
        int totalSize = config.strideSize * config.strideCount;

        L1_S2__S1_L2__S2__S2_Test[] ss = new L1_S2__S1_L2__S2__S2_Test[totalSize];
        IIII_Result[] rs = new IIII_Result[totalSize];
        for (int c = 0; c < totalSize; c++) {
            ss[c] = new L1_S2__S1_L2__S2__S2_Test();
            rs[c] = new IIII_Result();
        }

        // The first sync is created with stopping false, so every worker completes at least one
        // full round before it can stop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // The flag is cleared before the workers start. Each replacement WorkerSync copies
        // control.stopping at the moment it is built.
        control.stopping = false;

        // A binding failure is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        ArrayList<CounterThread<IIII_Result>> tasks = new ArrayList<CounterThread<IIII_Result>>(4);
        // The null passed as the last argument becomes each worker's s field. The consume methods
        // overwrite their test parameter per index, so that null is never dereferenced there.
        tasks.add(new EvbelixThread_actor1(ss, rs, null));
        tasks.add(new EvbelixThread_actor2(ss, rs, null));
        tasks.add(new EvbelixThread_actor3(ss, rs, null));
        tasks.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : tasks) {
            t.start();
        }

        // A time of zero or less skips the sleep. The first sync built after the flag is raised
        // carries it, and the round run under that sync is each worker's last.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // The tasks are returned while they may still be running their final rounds.
        control.stopping = true;

        return tasks;
    }

    /**
     * Splits the index range into four contiguous slices by tid using integer division. For a
     * totalSize of 10, the slices are [0,2), [2,5), [5,7) and [7,10), which cover every index
     * exactly once. Each instance is arbitrated and recorded with count 1 but not reset, because
     * no round follows. The test parameter is reassigned per index, so the value passed in is
     * unused.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> r, L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test, int totalSize, int tid) {
        int start = tid * totalSize / 4;
        int end = (tid + 1) * totalSize / 4;
        for (int index = start; index < end; index++) {
            IIII_Result localResult = rs[index];
            test = ss[index];
            test.arbiter(localResult);
            r.record(localResult, 1);
        }
    }

    /**
     * Same slicing as evbelix_ni_consume_final, but every state and result is returned to zero so
     * the next round starts from the initial state.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> r, L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test test, int totalSize, int tid) {
        int start = tid * totalSize / 4;
        int end = (tid + 1) * totalSize / 4;
        for (int index = start; index < end; index++) {
            IIII_Result localResult = rs[index];
            test = ss[index];
            test.arbiter(localResult);
            // Zeroing comes after arbiter and record, so the recorded outcome reflects this
            // round's values and not the cleared ones.
            test.x1 = 0;
            test.x2 = 0;
            r.record(localResult, 1);
            localResult.r1 = 0;
            localResult.r2 = 0;
            localResult.r3 = 0;
            localResult.r4 = 0;
        }
    }

    /**
     * Worker for actor1. It is a non-static inner class, so it reads the runner's config, control
     * and workerSync fields directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIII_Result> evbelix_iteration_actor1() {

            // One result counter per worker accumulates across all rounds and is what internalRun
            // returns.
            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<IIII_Result>();

            WorkerSync sync = null;

            // bind this thread to its assigned CPU
            if (config.localAffinity) {
                // Each worker binds to its own slot of localAffinityMap: index 0 here and 1 to 3
                // for the other workers.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            do {

                // do stride loop with synchronization at end of every stride
                int foldCount = 0;
                // workerSync is read once per round, so every checkpoint and the stop test in this
                // round use the same object even after another worker replaces the field.
                sync = workerSync;
                for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
                    evbelix_stride_actor1(strideStart, strideStart + stride);
                    // foldCount grows by 4 per stride, one per worker, giving 4, 8, 12 up to
                    // 4*strideCount within a round. awaitCheckpoint receives this running total.
                    foldCount += 4;
                    sync.awaitCheckpoint(foldCount);
                }

                // stopping here is the flag copied when this round's sync was built, so every
                // worker sharing that sync makes the same decision.
                if (sync.stopping) {
                    break;
                }

                // consume this thread's share of results, reset state and swap in a fresh sync
                evbelix_consume_reinit(result, ss, rs, s, totalSize, 0);
                // When tryStartUpdate returns true, this worker builds the next round's sync with
                // the current control.stopping. postUpdate is called by every worker, whether or
                // not it built the replacement.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);

            // consume the last batch of results
            evbelix_ni_consume_final(result, ss, rs, s, totalSize, 0);

            // The counter holds this worker's slice from every round, including the final unreset
            // one.
            return result;
        }

        /**
         * Copies the arrays into locals, then runs actor1 on each instance in [stride_start,
         * stride_end) with its matching result.
         */
        private void evbelix_stride_actor1(int stride_start, int stride_end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the arrays and s once the worker's counter has been taken.
         */
        @Override
        public void purge() {
            rs = null;
            ss = null;
            s = null;
        }
    }

    /**
     * Worker for actor2. It follows the same round and checkpoint protocol as the actor1 worker,
     * using tid 1 for its result slice.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {

            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<IIII_Result>();

            WorkerSync sync = null;

            // bind this thread to its assigned CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            do {

                // do stride loop with synchronization at end of every stride
                int foldCount = 0;
                // Same per-round snapshot as in the actor1 worker, so this worker's checkpoints
                // pair with the others' on one sync.
                sync = workerSync;
                for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
                    evbelix_stride_actor2(strideStart, strideStart + stride);
                    foldCount += 4;
                    sync.awaitCheckpoint(foldCount);
                }

                if (sync.stopping) {
                    break;
                }

                // consume this thread's share of results, reset state and swap in a fresh sync
                evbelix_consume_reinit(result, ss, rs, s, totalSize, 1);
                // As in the actor1 worker, only a true return from tryStartUpdate builds the next
                // sync, and postUpdate follows for every worker.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);

            // consume the last batch of results
            evbelix_ni_consume_final(result, ss, rs, s, totalSize, 1);

            return result;
        }

        /**
         * Runs actor2 on each instance in the stride, passing its result.
         */
        private void evbelix_stride_actor2(int stride_start, int stride_end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                L1_S2__S1_L2__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
            s = null;
        }
    }

    /**
     * Worker for actor3. It follows the same protocol and consumes slice tid 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {

            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<IIII_Result>();

            WorkerSync sync = null;

            // bind this thread to its assigned CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            do {

                // do stride loop with synchronization at end of every stride
                int foldCount = 0;
                sync = workerSync;
                for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
                    evbelix_stride_actor3(strideStart, strideStart + stride);
                    foldCount += 4;
                    sync.awaitCheckpoint(foldCount);
                }

                if (sync.stopping) {
                    break;
                }

                // consume this thread's share of results, reset state and swap in a fresh sync
                evbelix_consume_reinit(result, ss, rs, s, totalSize, 2);
                // Only a true return from tryStartUpdate replaces workerSync, and this worker
                // still calls postUpdate either way.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);

            // consume the last batch of results
            evbelix_ni_consume_final(result, ss, rs, s, totalSize, 2);

            return result;
        }

        /**
         * actor3 takes no result, so only ss is indexed in the loop.
         */
        private void evbelix_stride_actor3(int stride_start, int stride_end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
            s = null;
        }
    }

    /**
     * Worker for actor4. It follows the same protocol and consumes slice tid 3, which reaches
     * totalSize exactly.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S2__S1_L2__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S2__S1_L2__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S2__S1_L2__S2__S2_Test[] ss, IIII_Result[] rs, L1_S2__S1_L2__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {

            int totalSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<IIII_Result>();

            WorkerSync sync = null;

            // bind this thread to its assigned CPU
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            do {

                // do stride loop with synchronization at end of every stride
                int foldCount = 0;
                sync = workerSync;
                for (int strideStart = 0; strideStart < totalSize; strideStart += stride) {
                    evbelix_stride_actor4(strideStart, strideStart + stride);
                    foldCount += 4;
                    sync.awaitCheckpoint(foldCount);
                }

                if (sync.stopping) {
                    break;
                }

                // consume this thread's share of results, reset state and swap in a fresh sync
                evbelix_consume_reinit(result, ss, rs, s, totalSize, 3);
                // Only a true return from tryStartUpdate replaces workerSync, and postUpdate
                // follows regardless.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            } while (true);

            // consume the last batch of results
            evbelix_ni_consume_final(result, ss, rs, s, totalSize, 3);

            return result;
        }

        /**
         * actor4 takes no result, so only ss is indexed in the loop.
         */
        private void evbelix_stride_actor4(int stride_start, int stride_end) {
            L1_S2__S1_L2__S2__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = stride_start; c < stride_end; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            rs = null;
            ss = null;
            s = null;
        }
    }
}
