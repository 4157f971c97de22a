/*
 * Runs a four-thread concurrency test over L1_L2_L1__S1__S1__S2_Test state objects and tallies
 * LLLLL_Result outcomes in Counter instances. sanityCheck first runs each actor once on one shared
 * state. It then runs a resource pass that measures allocation and elapsed time for a given batch
 * size. internalRun allocates stride arrays of states and results, starts four worker threads, and
 * lets them loop for the configured time. Each worker applies its own actor to every state stride
 * by stride, calling the shared WorkerSync after each stride, then judges and records its own
 * quarter of the arrays. Rounds repeat with a fresh WorkerSync published through the volatile
 * workerSync field until a round's sync reports stopping, after which each worker does a final
 * consume and returns its counter.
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
 * Runner specialised for LLLLL_Result that overrides sanityCheck and internalRun; the main worker
 * classes below read config, control and workerSync from this instance.
 */
public final class L1_L2_L1__S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Shared round coordinator for the four main workers. A worker for which tryStartUpdate
     * returns true replaces it, and volatile makes the new reference visible to the other workers
     * when they read it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L1__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-shot API check before the resource check. An exception from either propagates
     * to the caller, and both record their outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check thread that calls actor1 once with the shared result object; actor1 is the only
     * actor given the result here, and the others act on the state alone.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, LLLLL_Result r) {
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
         * Drops the references so the finished thread no longer keeps the state and result
         * reachable; t is always null here because the API check passes null for it.
         */
        @Override
        public void purge() {
            t = null; s = null; r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread but calls actor2, which takes no result argument; r is
     * stored only so purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * API-check thread for actor3, which, like actor2, acts on the state without the result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * API-check thread for actor4, which, like actor2 and actor3, acts on the state without the
     * result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L1__S1__S1__S2_Test t;
        L1_L2_L1__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L1__S1__S1__S2_Test t, L1_L2_L1__S1__S1__S2_Test s, LLLLL_Result r) {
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
            t = null; s = null; r = null;
        }
    }

    /**
     * Builds a single state and result, runs the four actors on them concurrently once, and then
     * judges the outcome with arbiter, so a throwable from any actor comes out of sanityCheck.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2_L1__S1__S1__S2_Test s = new L1_L2_L1__S1__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads are started before any join so the actors can overlap on the shared
        // state.
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in start order and the first stored throwable found in that order is
        // rethrown; after such a throw the remaining threads are neither joined nor purged by this
        // method.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();
        // arbiter runs only after all four joins, so it sees every actor's effects; the outcome is
        // recorded with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Resource-check worker that runs actor1 over every state in the batch on one thread and
     * returns the allocation measured around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The figure is the difference between two getAllocatedBytes readings taken just
            // around the loop, so allocation done before this thread ran is not included.
            final long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            // Visits indices 0 to size-1 in order; runWith passes the array length as size, so
            // each state gets one actor1 call with its own result.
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

    /**
     * Same as the actor1 resource worker but calls actor2, which needs no result; rs is held only
     * to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Resource worker for actor3, the same as the actor2 one apart from the actor called.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Resource worker for actor4, the same as the actor2 one apart from the actor called.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Estimator handed to config.adjustStrideCount; each runWith call runs one complete batch of
     * target states and adds its costs into the caller's results array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int target, long[] results) {
            // Time and allocation are sampled before the arrays are built, so the totals include
            // setup, the four worker threads, arbitration and recording.
            final long start = System.nanoTime();
            final long startAlloc = AllocProfileSupport.getAllocatedBytes();
            L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[target];
            LLLLL_Result[] rs = new LLLLL_Result[target];
            // Each index gets its own fresh state and result, so the four threads share state only
            // index by index.
            for (int c = 0; c < target; c++) {
                L1_L2_L1__S1__S1__S2_Test state = new L1_L2_L1__S1__S1__S2_Test();
                LLLLL_Result result = new LLLLL_Result();
                ss[c] = state;
                rs[c] = result;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, target);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, target);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, target);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, target);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // Each join sits in its own try. On interruption that thread's allocation is not added
            // and it is not purged, and the next thread is still joined.
            try {
                t1.join();
            // results[0] receives each worker's own allocation figure here and, further down, the
            // allocation measured around the whole run, so both are summed into the one slot.
            results[0] += t1.result();
            t1.purge();
            } catch (InterruptedException ignored) {}
            try {
                t2.join();
            results[0] += t2.result();
            t2.purge();
            } catch (InterruptedException ignored) {}
            try {
                t3.join();
            results[0] += t3.result();
            t3.purge();
            } catch (InterruptedException ignored) {}
            try {
                t4.join();
            results[0] += t4.result();
            t4.purge();
            } catch (InterruptedException ignored) {}
            // Arbitration runs after all joins, so every state has been through all four actors
            // before its outcome is judged.
            for (int c = 0; c < target; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Recording is a separate pass after every arbiter call, and each result is counted
            // once.
            for (int c = 0; c < target; c++) {
                counter.record(rs[c], 1);
            }
            final long end = System.nanoTime();
            final long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Values are added with +=, so repeated runWith calls on the same array accumulate;
            // for example, two runs of 3 ms each raise results[1] by 6000000 nanoseconds.
            results[0] += endAlloc - startAlloc;
            results[1] += (end - start);
        }
    }

    /**
     * Passes an estimator bound to this counter, so any outcomes recorded during its runs land in
     * the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the shared arrays, starts the four workers, blocks for the configured time and then
     * raises the stop flag; the threads are returned while they may still be running.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // The arrays hold strideCount strides of strideSize entries each. For example, strideCount
        // 4 and strideSize 256 give 1024 states and 1024 results, all allocated before any thread
        // starts.
        final int stride = this.config.strideCount * this.config.strideSize;
        L1_L2_L1__S1__S1__S2_Test[] ss = new L1_L2_L1__S1__S1__S2_Test[stride];
        LLLLL_Result[] rs = new LLLLL_Result[stride];
        for (int c = 0; c < stride; c++) {
            ss[c] = new L1_L2_L1__S1__S1__S2_Test();
            rs[c] = new LLLLL_Result();
        }
        // The first sync is created with false and 4 workers, matching the four threads added
        // below; that 4 must agree with the thread count and with the divisor used by the consume
        // methods.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset before the threads start because each worker passes the value of control.stopping
        // into every replacement WorkerSync it builds.
        control.stopping = false;
        // Binding this thread is tried only when local affinity is on, and any exception is
        // ignored so the run continues unbound.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {
            }
        }
        // Each thread class has a fixed id from 0 to 3 that selects both its quarter in the
        // consume passes and its slot in localAffinityMap.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>> threads = new ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result>>(4);
        // null is passed as test, so every consume call in the main run receives a null test
        // argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        // With a time of zero or less, the stop flag is raised right after the threads start.
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            } catch (InterruptedException ignored) {
            }
        }
        // This does not halt the workers at once. The flag is read when a worker builds the next
        // WorkerSync, so rounds already under way still complete.
        control.stopping = true;
        return threads;
    }

    /**
     * Final pass for one worker: it applies arbiter to each entry in its quarter and records it,
     * clearing nothing because no further round follows.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int strideSize, int threadId) {
        // strideSize here receives the total array length from the workers and is split into
        // quarters with integer division. For a length of 10 the ranges are [0,2), [2,5), [5,7)
        // and [7,10), so adjacent ranges meet exactly and every index is covered once.
        int strideStart = strideSize * threadId / 4;
        int strideEnd = strideSize * (threadId + 1) / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            L1_L2_L1__S1__S1__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final pass. After judging and recording each entry, it
     * resets x1, x2 and all five result fields to null for the next round of actors.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test, int strideSize, int threadId) {
        int strideStart = strideSize * threadId / 4;
        int strideEnd = strideSize * (threadId + 1) / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            LLLLL_Result r = rs[c];
            L1_L2_L1__S1__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // Clearing comes after arbiter and record so both see this round's values; resetting
            // earlier would lose them.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * Main worker for actor1. It is an inner class so it can read config, control and workerSync
     * of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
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
         * Runs rounds until a sync reports stopping. Each round executes actor1 over all strides,
         * consumes quarter 0, and then takes part in the workerSync update.
         */
        private Counter<LLLLL_Result>evbelix_iteration_actor1() {
            final int stride = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideCount * L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            final int strideSize = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                // Each worker binds to its own slot in localAffinityMap, so with local affinity on
                // the map must have at least four entries.
                AffinitySupport.bind(L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // The sync is read once per round into a local, so if another worker replaces the
                // field, this thread still finishes the round and calls postUpdate on the object
                // it used for its checkpoints.
                WorkerSync sync = L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync;
                // poll for stride:
                int poll = 0;
                // With strideCount strides the checkpoint values run 4, 8, and so on up to 4 times
                // strideCount. Every worker walks the same sequence, so their checkpoint calls
                // line up stride by stride.
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    evbelix_stride_actor1(strideStart, strideStart + strideSize);
                    poll += 4;
                    sync.awaitCheckpoint(poll);
                }
                // poll for consume:
                if (sync.stopping) {
                    // Taken once this round's sync reports stopping: the final consume does not
                    // reset, then the loop exits and the counter is returned.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 0);
                    break;
                } else {
                    // In a continuing round, quarter 0 is judged, recorded and reset so the next
                    // round's actors start from null fields.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 0);
                }
                // need to start update;
                if (sync.tryStartUpdate()) {
                    // Only a worker for which tryStartUpdate returns true builds the replacement.
                    // The current control.stopping is handed to it, and the loop checks that
                    // replacement's stopping after the next round.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_L1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // poll for update;
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Runs actor1 on each index in [strideStart, strideEnd) with that index's own result,
         * reading the arrays into locals first so the loop does not reread the fields.
         */
        private void evbelix_stride_actor1(int strideStart, int strideEnd) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                final L1_L2_L1__S1__S1__S2_Test s = ss[c];
                final LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Drops the array references once the worker is done with them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Main worker for actor2. Its loop matches the actor1 worker except that it uses affinity slot
     * 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result>evbelix_iteration_actor2() {
            final int stride = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideCount * L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            final int strideSize = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync;
                // poll for stride:
                int poll = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    evbelix_stride_actor2(strideStart, strideStart + strideSize);
                    poll += 4;
                    sync.awaitCheckpoint(poll);
                }
                // poll for consume:
                if (sync.stopping) {
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 1);
                    break;
                } else {
                    // Continuing round: quarter 1 is judged, recorded and reset.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 1);
                }
                // need to start update;
                if (sync.tryStartUpdate()) {
                    // Same replacement step as in the other workers; whichever worker's
                    // tryStartUpdate returns true builds the new sync.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_L1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // poll for update;
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor2 is called on the state only; the result array is not used in this stride.
         */
        private void evbelix_stride_actor2(int strideStart, int strideEnd) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                final L1_L2_L1__S1__S1__S2_Test s = ss[c];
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
     * Main worker for actor3, with affinity slot 2 and quarter 2; otherwise the same loop as the
     * other workers.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result>evbelix_iteration_actor3() {
            final int stride = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideCount * L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            final int strideSize = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync;
                // poll for stride:
                int poll = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    evbelix_stride_actor3(strideStart, strideStart + strideSize);
                    poll += 4;
                    sync.awaitCheckpoint(poll);
                }
                // poll for consume:
                if (sync.stopping) {
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 2);
                    break;
                } else {
                    // Continuing round: quarter 2 is judged, recorded and reset.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 2);
                }
                // need to start update;
                if (sync.tryStartUpdate()) {
                    L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_L1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // poll for update;
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor3 is called on the state only, once per index in the stride.
         */
        private void evbelix_stride_actor3(int strideStart, int strideEnd) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                final L1_L2_L1__S1__S1__S2_Test s = ss[c];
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
     * Main worker for actor4, with affinity slot 3 and the last quarter, which ends at the full
     * array length.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<LLLLL_Result> {

        L1_L2_L1__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L1__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_L1__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L1__S1__S1__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result>evbelix_iteration_actor4() {
            final int stride = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideCount * L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            final int strideSize = L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<LLLLL_Result>();
            if (L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync;
                // poll for stride:
                int poll = 0;
                for (int strideStart = 0; strideStart < stride; strideStart += strideSize) {
                    evbelix_stride_actor4(strideStart, strideStart + strideSize);
                    poll += 4;
                    sync.awaitCheckpoint(poll);
                }
                // poll for consume:
                if (sync.stopping) {
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, stride, 3);
                    break;
                } else {
                    // Continuing round: quarter 3 is judged, recorded and reset.
                    L1_L2_L1__S1__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, stride, 3);
                }
                // need to start update;
                if (sync.tryStartUpdate()) {
                    L1_L2_L1__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(L1_L2_L1__S1__S1__S2_Test_jcstress.this.control.stopping, 4, L1_L2_L1__S1__S1__S2_Test_jcstress.this.config.spinLoopStyle);
                }
                // poll for update;
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * actor4 is called on the state only, once per index in the stride.
         */
        private void evbelix_stride_actor4(int strideStart, int strideEnd) {
            L1_L2_L1__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                final L1_L2_L1__S1__S1__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Drops the array references so the finished worker no longer keeps the shared arrays
         * reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

}
