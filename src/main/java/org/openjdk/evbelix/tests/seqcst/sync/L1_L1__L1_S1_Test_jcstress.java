/*
 * Drives L1_L1__L1_S1_Test under the stress harness. Two worker threads call actor1 and actor2,
 * stride by stride, on a shared array of state objects, and each worker then runs arbiter and
 * counts the results for its half of the array. sanityCheck first runs both actors once on a fresh
 * state, then sizes the run through a ResourceEstimator. internalRun allocates the arrays, starts
 * the workers, sleeps for the configured time and raises control.stopping. Rounds repeat,
 * resetting state and results between them, until a WorkerSync built after the stop was raised
 * ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class L1_L1__L1_S1_Test_jcstress extends Runner<IIII_Result> {
    /**
     * The worker that wins tryStartUpdate replaces this at the end of each round. It is volatile
     * so the other worker's read at the top of its loop sees the new instance.
     */
    volatile WorkerSync workerSync;
    public L1_L1__L1_S1_Test_jcstress(ForkedTestConfig config) { super(config); }
    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Makes one actor1 call on state s, writing into r. Any throwable is read back through
     * throwable() after join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s, IIII_Result r) { super("EvbelixThread_APICheck_actor1");this.t=t;this.s=s;this.r=r; }
        @Override public void internalRun() { s.actor1(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s;
        IIII_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s, IIII_Result r) { super("EvbelixThread_APICheck_actor2");this.t=t;this.s=s;this.r=r; }
        @Override public void internalRun() { s.actor2(r); }
        @Override public void purge() { t = null; s = null; r = null; }
    }
    /**
     * Both threads share one state and one result, so the single recorded outcome is an
     * interleaving of actor1 and actor2 followed by arbiter. t1 is joined and checked before t2,
     * so if t1 failed its throwable is the one thrown, and arbiter runs only after both joins came
     * back without a throwable.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test();
        IIII_Result r = new IIII_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        t1.start();
        t2.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        s.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs one actor over a whole batch, and internalRun returns the change in getAllocatedBytes
     * across that loop, which runWith adds into consumed[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor1");this.ss=ss;this.rs=rs;this.size=size; }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss;
        IIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, int size) { super("EvbelixThread_ResourceCheck_actor2");this.ss=ss;this.rs=rs;this.size=size; }
        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }
        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }
        @Override public void purge() { ss = null; rs = null; }
    }
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;
        public TestResourceEstimator(Counter<IIII_Result> counter) { this.counter = counter; }
        @Override
        public void runWith(int batch, long[] consumed) {
            long result1 = System.nanoTime();
            long result2 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[batch];
            IIII_Result[] rs = new IIII_Result[batch];
            for (int c = 0; c < batch; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, batch);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, batch);
            t1.start();
            t2.start();
            // If a join is interrupted, that thread's result and purge are skipped, and the batch
            // still goes on to arbiter and recording.
            try {
                t1.join();
                consumed[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
                // Fall-through
            }
            try {
                t2.join();
                consumed[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
                // Fall-through
            }
            // Arbiter runs only once both join attempts have ended, and recording starts after
            // every arbiter call.
            for (int c = 0; c < batch; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < batch; c++) {
                counter.record(rs[c], 1);
            }
            long result3 = System.nanoTime();
            long result4 = AllocProfileSupport.getAllocatedBytes();
            // Adds the allocation reading taken across the whole of runWith on the calling thread
            // on top of the two worker amounts added above.
            consumed[0] += result4 - result2;
            consumed[1] += result3 - result1;
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
       config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Every worker sweeps all rootBatch entries. For example, strideSize 100 and strideCount 4
        // give 400 states and results, swept in 4 strides of 100.
        int rootBatch = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[rootBatch];
        IIII_Result[] rs = new IIII_Result[rootBatch];
        for (int c = 0; c < rootBatch; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test();
            rs[c] = new IIII_Result();
        }
        // Starts with stopping false and a party count of 2, one per worker. control.stopping is
        // cleared too, because the workers copy it into each later WorkerSync.
        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        // A binding failure is ignored, and the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<CounterThread<IIII_Result>>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // Whatever the time, at least two rounds run. The first WorkerSync was built with stopping
        // false, and only one published after control.stopping is raised carries true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only through the next WorkerSync one of them builds, and the threads
        // are returned still running.
        control.stopping = true;
        return threads;
    }
    /**
     * Splits rootBatch between the two workers by threadId. For rootBatch 5, thread 0 gets l 0 and
     * u 5/2 = 2, so indices 0 and 1, and thread 1 gets 2 to 4. Every index is handled once even
     * when rootBatch is odd. Used only in the final round, so it leaves state and results as they
     * are.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t, int rootBatch, int threadId) {
        int l = threadId * rootBatch / 2;
        int u = (threadId + 1) * rootBatch / 2;
        for (int c = l; c < u; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Uses the same split as evbelix_ni_consume_final, but after arbiter it resets x1 to 0 and
     * clears r1..r4, so the next round starts from a fresh state. record is called before the
     * result fields are cleared.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t, int rootBatch, int threadId) {
        int l = threadId * rootBatch / 2;
        int u = (threadId + 1) * rootBatch / 2;
        for (int c = l; c < u; c++) {
            IIII_Result r = rs[c];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
    /**
     * Worker for actor1. It binds to localAffinityMap[0] and consumes slice 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t) { super("EvbelixThread_actor1");this.ss=ss;this.rs=rs;this.t=t; }
        @Override
        public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor1(); }
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int rootBatch = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            do {
                WorkerSync s = workerSync;
                int c = 0;
                // c rises by 2, the party count given to WorkerSync, after every stride, and
                // awaitCheckpoint(c) follows each stride. With strideCount 4 the checkpoints are
                // 2, 4, 6 and 8, and the last one comes before any arbiter or reset call in the
                // round.
                for (int ls = 0, us = strideSize; ls < rootBatch; ls += strideSize, us += strideSize) {
                    evbelix_stride_actor1(ls, us);
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                // stopping is read from the snapshot s, not the field, so in each round both
                // workers decide on the same instance.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, rootBatch, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, rootBatch, 0);
                // Only the worker for which tryStartUpdate returns true publishes the next
                // WorkerSync, carrying the current control.stopping. Both workers call postUpdate
                // either way.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            } while (true);
        }
        /**
         * Runs actor1 on entries l to u-1, the same entries actor2 sweeps in the matching stride
         * on the other thread.
         */
        private void evbelix_stride_actor1(int l, int u) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < u; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                int id = r.evbelix_trap;
                s.actor1(r);
            }
        }
        @Override public void purge() { ss = null; rs = null; t = null; }
    }
    /**
     * Mirrors EvbelixThread_actor1 for actor2, using localAffinityMap[1] and slice 1. Both workers
     * step c and call awaitCheckpoint the same way.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss;
        IIII_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss, IIII_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test t) { super("EvbelixThread_actor2");this.ss=ss;this.rs=rs;this.t=t; }
        @Override
        public Counter<IIII_Result> internalRun() { return evbelix_iteration_actor2(); }
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int rootBatch = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIII_Result> counter = new Counter<IIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            do {
                WorkerSync s = workerSync;
                int c = 0;
                for (int ls = 0, us = strideSize; ls < rootBatch; ls += strideSize, us += strideSize) {
                    evbelix_stride_actor2(ls, us);
                    c += 2;
                    s.awaitCheckpoint(c);
                }
                if (s.stopping) {
                    // Index 1 picks the upper half of the arrays, and thread 0 handles the lower
                    // half.
                    evbelix_ni_consume_final(counter, ss, rs, null, rootBatch, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, rootBatch, 1);
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                s.postUpdate();
            } while (true);
        }
        private void evbelix_stride_actor2(int l, int u) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = l; c < u; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.L1_L1__L1_S1_Test s = ss[c];
                IIII_Result r = rs[c];
                int id = r.evbelix_trap;
                s.actor2(r);
            }
        }
        @Override public void purge() { ss = null; rs = null; t = null; }
    }
}
