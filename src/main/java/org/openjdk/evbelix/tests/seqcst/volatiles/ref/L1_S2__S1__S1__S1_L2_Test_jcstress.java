/*
 * Runs a four-actor concurrency test over a state type and a four-slot result type, first as a
 * sanity check, then as a timed stress run. The sanity check runs each actor once on its own
 * thread, then hands a sizing estimator to the config so it can adjust the stride count. The
 * stress run builds strideSize*strideCount state/result pairs, which all four workers walk stride
 * by stride between calls on a shared, replaceable WorkerSync. After each full pass every worker
 * arbitrates and records its own quarter of the pairs. The main thread sleeps for the configured
 * time and then sets control.stopping; workers return their counters only after a pass whose
 * WorkerSync reports stopping.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLL_Result;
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
 * The runner's type argument fixes the result type; every Counter and thread here works on
 * LLLL_Result.
 */
public final class L1_S2__S1__S1__S1_L2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Volatile because one worker replaces it between passes and the others re-read it at the top
     * of their next pass.
     */
    volatile WorkerSync workerSync;
    public L1_S2__S1__S1__S1_L2_Test_jcstress(ForkedTestConfig config){
        super(config);
    }
    /**
     * Runs the single-shot API check before the resource sizing; an exception from any actor in
     * the first step propagates and the second never runs.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Runs actor1 once with the shared result; the t field is only stored and cleared, and the run
     * reads s and r alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, LLLL_Result r) {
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
         * Drops the references after the join so the thread object no longer holds the state and
         * result.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 thread, but actor2 takes no result argument, so r is only held and
     * cleared.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, LLLL_Result r) {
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
     * actor3, like actor2, is called without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, LLLL_Result r) {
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
     * actor4 writes into the result like actor1, so both share the same LLLL_Result instance.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S1_L2_Test t;
        L1_S2__S1__S1__S1_L2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S1_L2_Test t, L1_S2__S1__S1__S1_L2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    /**
     * One state and one result are shared by all four threads, so this run exercises a single
     * concurrent interleaving and records exactly one outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
L1_S2__S1__S1__S1_L2_Test s;
LLLL_Result r;
s = new L1_S2__S1__S1__S1_L2_Test();
r = new LLLL_Result();
VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
// All four start before any join so the actors overlap; starting and joining one at a time would
// serialise them.
t1.start(); t2.start(); t3.start(); t4.start();
// Joins in fixed order; the first thread found with a stored throwable has it rethrown, and later
// threads are then neither checked nor purged.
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
// The arbiter runs only after all four joins, so it sees every actor's completed writes, and the
// result is recorded once with count 1.
s.arbiter(r);
counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the bytes AllocProfileSupport reports as
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // The return value is the difference of two readings taken around the loop, e.g.
            // readings of 1000 and 1400 give 400.
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        /**
         * Walks indices 0 to size-1 in order, each call on its own state and result pair.
         */
        private void evbelix_check_actor1(L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, int size) {
            for (int i = 0; i < size; i++) {
                lss[i].actor1(lrs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, int size) {
            for (int i = 0; i < size; i++) {
                lss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, int size) {
            for (int i = 0; i < size; i++) {
                lss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocated = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - allocated;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, int size) {
            for (int i = 0; i < size; i++) {
                lss[i].actor4(lrs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }
    /**
     * Sizing probe handed to the config: for a given size it runs a full allocate, run, arbitrate,
     * record cycle and adds cost figures into sums.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * sums[0] collects allocated bytes and sums[1] elapsed nanoseconds; both are added to,
         * never reset, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] sums) {
            long startTime = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();

            // allocate state and results
            L1_S2__S1__S1__S1_L2_Test[] lss = new L1_S2__S1__S1__S1_L2_Test[size];
            LLLL_Result[] lrs = new LLLL_Result[size];
            // Each index gets its own fresh state and result, so the four threads touch the same
            // pair at one index but never share across indices.
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = new L1_S2__S1__S1__S1_L2_Test();
                LLLL_Result r = new LLLL_Result();
                lrs[i] = r;
                lss[i] = s;
            }

            // spawn sub-threads for sub-running
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(lss, lrs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(lss, lrs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(lss, lrs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(lss, lrs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // An interrupted join skips that thread's allocation figure and its purge, and the
            // method goes on with the next thread.
            try {
                t1.join();
                sums[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t2.join();
                sums[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t3.join();
                sums[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            try {
                t4.join();
                sums[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // ignore
            }
            // Arbitration waits until all four joins have returned, so each state holds its final
            // actor writes.
            for (int i = 0; i < size; i++) {
                L1_S2__S1__S1__S1_L2_Test s = lss[i];
                LLLL_Result r = lrs[i];

                // arbiter the state
                s.arbiter(r);
            }

            // Recording is a separate pass after every pair is arbitrated, each result counted
            // once.
            for (int i = 0; i < size; i++) {
                LLLL_Result r = lrs[i];
                // record the result
                counter.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();

            // The caller's own delta spans array setup, arbitration and recording, added on top of
            // the four per-thread figures already in sums[0].
            sums[0] += (endMem - startMem);
            sums[1] += (endTime - startTime);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // The estimator records into the same counter, so outcomes from sizing runs are counted
        // alongside the API check result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }
    /**
     * Builds the pairs, starts the four workers, waits the test time and raises the stop flag; the
     * returned threads are still running when this returns.
     */
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // With strideSize 3 and strideCount 4 this is 12 pairs, walked as strides starting at 0,
        // 3, 6 and 9.
        int totalCount = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S1_L2_Test[] lss = new L1_S2__S1__S1__S1_L2_Test[totalCount];
        LLLL_Result[] lrs = new LLLL_Result[totalCount];
        for (int i = 0; i < totalCount; i++) {
            L1_S2__S1__S1__S1_L2_Test s = new L1_S2__S1__S1__S1_L2_Test();
LLLL_Result r = new LLLL_Result();
            lss[i] = s;
lrs[i] = r;
        }
        // Built before any worker starts, since each worker reads the field at the top of its
        // first pass; 4 is the number of workers added below.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Workers never read control.stopping directly; it reaches them only as the first argument
        // of a WorkerSync built during a pass update.
        control.stopping = false;
        // A failed bind is ignored and the run continues without it.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(lss, lrs, null));
        threads.add(new EvbelixThread_actor2(lss, lrs, null));
        threads.add(new EvbelixThread_actor3(lss, lrs, null));
        threads.add(new EvbelixThread_actor4(lss, lrs, null));
        for (CounterThread<?> t : threads) {
            t.start();
        }
        // A time of zero or less skips the sleep, so the stop flag is raised right after the
        // threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Workers still finish the pass in progress and then see the flag only through a
        // WorkerSync built after this write, so at least one more pass usually runs.
        control.stopping = true;
        return threads;
    }
    /**
     * Arbitrates and records, without resetting, the quarter of pairs owned by worker index; the s
     * argument is not read.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, L1_S2__S1__S1__S1_L2_Test s, int totalCount, int index) {
        // Integer division splits the range; with totalCount 10, indices 0 to 3 own [0,2), [2,5),
        // [5,7) and [7,10), covering every pair once with no overlap.
        int poff = index * totalCount / 4;
        int poff_hi = (index + 1) * totalCount / 4;
        for (int i = poff; i < poff_hi; i++) {
            LLLL_Result r = lrs[i];
            L1_S2__S1__S1__S1_L2_Test state = lss[i];
            state.arbiter(r);
            counter.record(r, 1);
        }
    }
    /**
     * Same quarter as the final variant, but after recording it clears the state fields x1 and x2
     * and all four result slots so the next pass starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__S1__S1__S1_L2_Test[] lss, LLLL_Result[] lrs, L1_S2__S1__S1__S1_L2_Test s, int totalCount, int index) {
        int poff = index * totalCount / 4;
        int poff_hi = (index + 1) * totalCount / 4;
        for (int i = poff; i < poff_hi; i++) {
            LLLL_Result r = lrs[i];
            L1_S2__S1__S1__S1_L2_Test state = lss[i];
            state.arbiter(r);
            // Clearing follows the arbiter call so the arbiter reads the state the actors left.
            state.x1 = null;
            state.x2 = null;
            counter.record(r, 1);
            // The result is cleared only after record has taken it, so the counted outcome is the
            // one the arbiter saw.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }
    /**
     * Inner class because it reads config, control and the shared workerSync of the enclosing
     * runner; actor1 runs on affinity slot 0 and consumes quarter 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test s;
        public EvbelixThread_actor1(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S1_L2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each worker has its own Counter, filled only with its own quarter of results and
         * returned when it stops.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // Each iteration is one full pass over every pair, followed by either the final
            // consume or a reset and a WorkerSync handover.
            while (true) {
                // Copied into a local once per pass so every checkpoint, the stop test and
                // postUpdate in this pass use the same instance even after another worker replaces
                // the field.
                WorkerSync workerSync = L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync;
                int localSync = 0;
                // Runs strides of strideSize pairs; with 12 pairs and strideSize 3 this makes four
                // strides and calls awaitCheckpoint with 4, 8, 12 and 16.
                for (int stride = 0; stride < totalCount; stride += strideSize) {
                    evbelix_stride_actor1(stride, stride + strideSize);
                    // Grows by 4, the worker count given to WorkerSync, once per stride, so all
                    // four workers pass the same sequence of values.
                    localSync += 4;
                    workerSync.awaitCheckpoint(localSync);
                }
                // The stop test comes after the full pass, so all four workers have run every
                // stride before any pair is arbitrated.
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 0);
                    return cnt;
                } else {
                    // Only this worker's quarter is reset, while the other three reset theirs in
                    // parallel.
                    evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 0);
                    // Only a worker for which tryStartUpdate returns true builds the replacement,
                    // carrying the current control.stopping into it.
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    // Called by every worker on the pass's local instance, whether or not it built
                    // the replacement.
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * Covers indices start to end-1, always a whole stride since totalCount is a multiple of
         * strideSize.
         */
        private void evbelix_stride_actor1(int start, int end) {
L1_S2__S1__S1__S1_L2_Test[] lss = ss;
LLLL_Result[] lrs = rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S1_L2_Test s = lss[i];
LLLL_Result r = lrs[i];
// Reads the result's evbelix_trap field before each actor1 call; the value is kept in a local and
// not used afterwards.
int trap = r.evbelix_trap;
s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
}
    /**
     * Worker for actor2 on affinity slot 1 and quarter 1; its loop matches actor1's apart from
     * those indices and the stride body.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test s;
        public EvbelixThread_actor2(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S1_L2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter();

            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to this worker; the four workers use slots 0
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync;
                int localSync = 0;
                for (int stride = 0; stride < totalCount; stride += strideSize) {
                    evbelix_stride_actor2(stride, stride + strideSize);
                    localSync += 4;
                    workerSync.awaitCheckpoint(localSync);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 1);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 1);
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * actor2 takes no result, so this stride reads the state array only.
         */
        private void evbelix_stride_actor2(int start, int end) {
L1_S2__S1__S1__S1_L2_Test[] lss = ss;
LLLL_Result[] lrs = rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S1_L2_Test s = lss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
}
    /**
     * Worker for actor3 on affinity slot 2 and quarter 2, otherwise matching actor2's loop.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test s;
        public EvbelixThread_actor3(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S1_L2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync;
                int localSync = 0;
                for (int stride = 0; stride < totalCount; stride += strideSize) {
                    evbelix_stride_actor3(stride, stride + strideSize);
                    localSync += 4;
                    workerSync.awaitCheckpoint(localSync);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 2);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 2);
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * Like actor2, actor3 is called on each state without a result.
         */
        private void evbelix_stride_actor3(int start, int end) {
L1_S2__S1__S1__S1_L2_Test[] lss = ss;
LLLL_Result[] lrs = rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S1_L2_Test s = lss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
}
    /**
     * Worker for actor4 on affinity slot 3 and the last quarter, which ends at totalCount itself.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S1_L2_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S1_L2_Test s;
        public EvbelixThread_actor4(L1_S2__S1__S1__S1_L2_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S1_L2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> cnt = new Counter();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync workerSync = L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync;
                int localSync = 0;
                for (int stride = 0; stride < totalCount; stride += strideSize) {
                    evbelix_stride_actor4(stride, stride + strideSize);
                    localSync += 4;
                    workerSync.awaitCheckpoint(localSync);
                }
                if (workerSync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalCount, 3);
                    return cnt;
                } else {
                    evbelix_consume_reinit(cnt, ss, rs, null, totalCount, 3);
                    if (workerSync.tryStartUpdate()) {
                        L1_S2__S1__S1__S1_L2_Test_jcstress.this.workerSync = new WorkerSync(L1_S2__S1__S1__S1_L2_Test_jcstress.this.control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }
        /**
         * Like actor1's stride, this reads each result's evbelix_trap field before passing the
         * result to the actor.
         */
        private void evbelix_stride_actor4(int start, int end) {
L1_S2__S1__S1__S1_L2_Test[] lss = ss;
LLLL_Result[] lrs = rs;
            for (int i = start; i < end; i++) {
                L1_S2__S1__S1__S1_L2_Test s = lss[i];
LLLL_Result r = lrs[i];
int trap = r.evbelix_trap;
s.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
}
}
