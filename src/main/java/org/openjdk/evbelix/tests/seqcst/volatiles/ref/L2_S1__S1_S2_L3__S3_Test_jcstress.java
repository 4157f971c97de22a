/*
 * Runs one three-actor concurrency test on a harness Runner, handing LLLLL_Result outcomes to
 * Counter objects. sanityCheck runs first: it drives a single state object through actor1, actor2
 * and actor3 on three threads and then calls arbiter. It then has config.adjustStrideCount drive a
 * resource estimator that times the same work and counts the bytes it allocates. internalRun
 * builds strideSize*strideCount state/result pairs and starts three worker threads, each running
 * one actor over every element, stride by stride. The workers meet at checkpoints on the shared
 * volatile workerSync. After each full round, each worker arbitrates, records and resets its own
 * third of the elements, until a round starts with stopping set.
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

/**
 * The actor worker classes are inner classes, so they read config, control and workerSync from
 * this runner instance.
 */
public final class L2_S1__S1_S2_L3__S3_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Each worker reads this into a local at the start of a round, and one worker replaces it
     * between rounds. Because it is volatile, the other threads see the new instance on their next
     * read.
     */
    volatile WorkerSync workerSync;

    public L2_S1__S1_S2_L3__S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared state. Its only caller passes null for t, and internalRun
     * never reads t.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L2_S1__S1_S2_L3__S3_Test t;
        L2_S1__S1_S2_L3__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L2_S1__S1_S2_L3__S3_Test t, L2_S1__S1_S2_L3__S3_Test s, LLLLL_Result r) {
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



    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L2_S1__S1_S2_L3__S3_Test t;
        L2_S1__S1_S2_L3__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L2_S1__S1_S2_L3__S3_Test t, L2_S1__S1_S2_L3__S3_Test s, LLLLL_Result r) {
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



    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L2_S1__S1_S2_L3__S3_Test t;
        L2_S1__S1_S2_L3__S3_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L2_S1__S1_S2_L3__S3_Test t, L2_S1__S1_S2_L3__S3_Test s, LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result, so r is held here only so that purge can clear it.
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
     * All three threads get the same state s and the same result r. They start together, so the
     * actors really race on s before the arbiter reads the outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L2_S1__S1_S2_L3__S3_Test s = new L2_S1__S1_S2_L3__S3_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        // Threads are joined in start order. A throwable stored by an actor thread is rethrown
        // right after its join, so that failure aborts the check before the later threads are
        // purged.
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
        // arbiter runs only after all three joins. It therefore reads the state after every actor
        // write has finished, and then the single outcome is recorded once.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements and returns the bytes it allocated. The bytes are
     * the difference between AllocProfileSupport readings taken just before and just after the
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor1(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
                    for (int i = 0; i < size; i++) {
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

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor2(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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

        private void evbelix_check_actor3(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Lets the harness measure one full round at a given size: what it allocates goes into
     * results[0] and the elapsed nanoseconds into results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Both slots are added to, not assigned, so the caller can sum several calls. Each call
         * builds fresh size-long arrays, runs the three actor loops on their own threads, then
         * arbitrates and records every element. For example, size 1000 gives 1000 state objects,
         * 1000 results and 1000 counter.record calls.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            L2_S1__S1_S2_L3__S3_Test[] ss = new L2_S1__S1_S2_L3__S3_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L2_S1__S1_S2_L3__S3_Test s = new L2_S1__S1_S2_L3__S3_Test();
                rs[i] = new LLLLL_Result();
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's byte count is not added and the thread is
            // not purged. The method goes on with the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) { }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) { }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) { }

            // Every element is arbitrated before any is recorded. Arbitration starts only after
            // all three joins, so each arbiter call sees finished actor writes.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            // This reading covers the whole method on this thread, including array setup,
            // arbitration and recording. It is added on top of the three per-actor counts.
            results[0] += (endBytes - startBytes);
            results[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // config.adjustStrideCount drives the estimator, and every runWith call records its
        // outcomes into this counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One state/result pair per element across all strides. For example, strideSize 100 and
        // strideCount 5 give 500 pairs, which every round walks in 5 strides.
        L2_S1__S1_S2_L3__S3_Test[] ss = new L2_S1__S1_S2_L3__S3_Test[config.strideSize * config.strideCount];
        LLLLL_Result[] rs = new LLLLL_Result[config.strideSize * config.strideCount];
        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new L2_S1__S1_S2_L3__S3_Test();
            rs[i] = new LLLLL_Result();
        }
        // The 3 matches the three actor threads. This first WorkerSync starts with stopping false,
        // and control.stopping is reset so the replacement WorkerSync objects built between rounds
        // also start unstopped.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // If tryBind throws, the exception is dropped and the run goes on without binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        final ArrayList<CounterThread<LLLLL_Result>> workers = new ArrayList<>(3);
        workers.add(new EvbelixThread_actor1(ss, rs, null));
        workers.add(new EvbelixThread_actor2(ss, rs, null));
        workers.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLLL_Result> worker : workers) {
            worker.start();
        }
        // If time is zero or less, stopping is set at once. Workers check it only after a full
        // round, so at least one round still runs. An interrupt just ends the sleep early.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers do not read control.stopping directly. The next WorkerSync built between rounds
        // copies it, so each worker finishes its current round and does one more before it sees
        // stopping and exits.
        control.stopping = true;
        // The threads are returned still running, without being joined.
        return workers;
    }


    /**
     * Called once, in the last round, with strideSize set to the total element count. It splits
     * the arrays into three chunks by my_index. With total 100 the chunks are [0,33), [33,66) and
     * [66,100), because 1*100/3=33, 2*100/3=66 and 3*100/3=100, so every index is covered exactly
     * once. Nothing is reset, since no round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, L2_S1__S1_S2_L3__S3_Test test, int strideSize, int my_index) {
        int chunkStart = my_index * strideSize / 3;
        int chunkEnd = (my_index + 1) * strideSize / 3;

        for (int i = chunkStart; i < chunkEnd; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same chunking as the final consume, but after recording it clears each state and result, so
     * the next round starts from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, L2_S1__S1_S2_L3__S3_Test test, int strideSize, int my_index) {
        int chunkStart = my_index * strideSize / 3;
        int chunkEnd = (my_index + 1) * strideSize / 3;

        for (int i = chunkStart; i < chunkEnd; i++) {
            LLLLL_Result r = rs[i];
            // arbiter reads the state before its fields are nulled. The result is cleared only
            // after counter.record has taken it.
            ss[i].arbiter(r);
            ss[i].x2 = null;
            ss[i].x1 = null;
            ss[i].x3 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Runs actor1 over the whole array in every round and keeps its own Counter, which internalRun
     * returns once stopping is seen.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        L2_S1__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor1(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, L2_S1__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
                return evbelix_iteration_actor1();
        }

        /**
         * In each round: run every stride, waiting at a checkpoint after each one; then either do
         * the final consume and exit, or reset this thread's chunk and move to a fresh WorkerSync.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Entry 0 of localAffinityMap belongs to actor1; actor2 and actor3 use entries 1
                // and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                    // The sync is read into a local once per round. That way a replacement
                    // installed by another worker mid-round cannot change the checkpoint object
                    // this thread waits on.
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                        evbelix_stride_actor1(strideStart, strideStart + strideSize);
                        // The checkpoint target rises by the thread count 3 for each stride. The
                        // n-th stride of a round waits for 3*n, for example 15 after the fifth
                        // stride.
                        check += 3;
                        sync.awaitCheckpoint(check);
                    }
                    // This checks the snapshot taken at the start of the round. All three workers
                    // wait on the same WorkerSync, so they make the same stop decision after the
                    // same round.
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                        break;
                    }

                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);
                    // Only the worker whose tryStartUpdate returns true installs the new
                    // WorkerSync. It carries the current control.stopping, which is how a stop
                    // request reaches the workers.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    // Every worker calls postUpdate on the old sync, including the one that did
                    // not perform the update.
                    sync.postUpdate();
            }
            return counter;
        }

        /**
         * The array fields are copied into locals before the loop, and each index is handled only
         * within [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            L2_S1__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
                for (int i = start; i < end; i++) {
                       L2_S1__S1_S2_L3__S3_Test s = ss[i];
                       LLLLL_Result r = rs[i];
                       final int TRAP_VALUE = r.evbelix_trap;
                       s.actor1(r);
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
     * Mirrors the actor1 worker, but calls actor2, binds to affinity entry 1 and consumes chunk 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        L2_S1__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor2(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, L2_S1__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
                return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                        evbelix_stride_actor2(strideStart, strideStart + strideSize);
                        check += 3;
                        sync.awaitCheckpoint(check);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                        break;
                    }

                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            L2_S1__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
                for (int i = start; i < end; i++) {
                       L2_S1__S1_S2_L3__S3_Test s = ss[i];
                       LLLLL_Result r = rs[i];
                       final int TRAP_VALUE = r.evbelix_trap;
                       s.actor2(r);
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
     * Mirrors the actor1 worker, but calls actor3 with no result, binds to affinity entry 2 and
     * consumes chunk 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L2_S1__S1_S2_L3__S3_Test[] ss;
        LLLLL_Result[] rs;
        L2_S1__S1_S2_L3__S3_Test test;

        public EvbelixThread_actor3(L2_S1__S1_S2_L3__S3_Test[] ss, LLLLL_Result[] rs, L2_S1__S1_S2_L3__S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
                return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalSize = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                    WorkerSync sync = workerSync;
                    int check = 0;
                    for (int strideStart = 0; strideStart < totalSize; strideStart += strideSize) {
                        evbelix_stride_actor3(strideStart, strideStart + strideSize);
                        check += 3;
                        sync.awaitCheckpoint(check);
                    }
                    if (sync.stopping) {
                        evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                        break;
                    }

                    evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
            }
            return counter;
        }

        private void evbelix_stride_actor3(int start, int end) {
            L2_S1__S1_S2_L3__S3_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
                for (int i = start; i < end; i++) {
                       ss[i].actor3();
                }
        }

        /**
         * Clears the array references once the thread's work is done.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
