/*
 * Runs a four-actor concurrency test on L1_L2_L2__S1__S1__S2_Test instances and counts the
 * LLLLL_Result outcomes. sanityCheck first runs each actor once on its own thread, then hands a
 * resource estimator to the config so it can adjust the stride count. internalRun allocates
 * strideSize*strideCount state/result pairs and starts four worker threads, each sweeping every
 * state with one actor. The workers meet at checkpoints through a shared volatile WorkerSync.
 * Between rounds each worker runs arbiter on its quarter of the states, records and resets them,
 * and one worker swaps in a fresh WorkerSync. Stopping reaches the workers only through the
 * stopping value of a newly built WorkerSync.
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

public final class L1_L2_L2__S1__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Volatile because a worker thread replaces it between rounds and the other workers re-read it
     * at the start of every round; the write must become visible to them. Created in internalRun
     * before any worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L2__S1__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs two checks in order: the API check must pass, or throw the first actor's failure,
     * before the resource estimate runs.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Wraps a single actor1 call on one shared state and result; t is always passed as null by
     * evbelix_sanityCheck_API, so only s and r are used.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
         * Drops the references once the thread has been joined, so the state and result are no
         * longer held through this thread object.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2_L2__S1__S1__S2_Test t;
        L1_L2_L2__S1__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2_L2__S1__S1__S2_Test t, L1_L2_L2__S1__S1__S2_Test s, LLLLL_Result r) {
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
     * Runs one state through all four actors concurrently, then runs arbiter on it and records its
     * outcome once. A failure in any actor is rethrown as it is met, so a thrown t1 failure stops
     * the method before t2 to t4 are examined or purged.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2_L2__S1__S1__S2_Test sc = new L1_L2_L2__S1__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1, t2, t3, t4;

        // All four threads share the same sc and r, so the actors race on a single instance, which
        // is what the check exercises.
        t1 = new EvbelixThread_APICheck_actor1(null, sc, r);
        t2 = new EvbelixThread_APICheck_actor2(null, sc, r);
        t3 = new EvbelixThread_APICheck_actor3(null, sc, r);
        t4 = new EvbelixThread_APICheck_actor4(null, sc, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joining before reading throwable() means the thread has finished and its stored failure,
        // if any, is final.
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

        // arbiter runs only after all four joins, so it sees the finished writes of every actor.
        sc.arbiter(r);
        counter.record(r, 1);
    }


    /**
     * Runs actor1 over the first size states and returns the bytes allocated while doing so,
     * measured as the difference of two getAllocatedBytes readings taken around the loop on this
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        /**
         * Visits indices 0 to size-1; ss and rs must each hold at least size entries. actor1 is
         * the only actor that is handed the result object.
         */
        private void evbelix_check_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        /**
         * Leaves size untouched; only the array references are released.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread but calls actor2, which takes no result argument, so rs
     * is held but never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same pattern as the actor2 resource thread, calling actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same pattern as the actor2 resource thread, calling actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            return endAlloc - startAlloc;
        }

        private void evbelix_check_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Estimates cost for a given count: runWith is called with a count and a two-slot array it
     * adds into, slot 0 for allocated bytes and slot 1 for elapsed nanoseconds. Outcomes it
     * produces are recorded into the counter given at construction.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;
        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Despite its name, threads is used as the number of state/result pairs; the actor thread
         * count is fixed at four. Both slots are increased with +=, so repeated calls accumulate
         * into the caller's array.
         */
        @Override
        public void runWith(int threads, long[] results) {
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh state and result per index, so no two indices share an object; with
            // threads = 0 the arrays are empty and the actor loops do nothing.
            L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[threads];
            LLLLL_Result[] rs = new LLLLL_Result[threads];

            for (int c = 0; c < threads; c++) {
                L1_L2_L2__S1__S1__S2_Test sc = new L1_L2_L2__S1__S1__S2_Test();
                rs[c] = new LLLLL_Result();
                ss[c] = sc;
            }

            // All four threads sweep the whole array from index 0, each applying its own actor to
            // every state.
            Thread t1, t2, t3, t4;

            t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, threads);
            t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, threads);
            t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, threads);
            t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, threads);
            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // Joins in order t1 to t4; each thread's own allocation delta is added to results[0]
            // and its references are dropped. An interrupt during a join skips that thread's
            // result and purge.
            try {
                t1.join();
                results[0] += ((LongThread) t1).result();
                ((LongThread) t1).purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += ((LongThread) t2).result();
                ((LongThread) t2).purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += ((LongThread) t3).result();
                ((LongThread) t3).purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += ((LongThread) t4).result();
                ((LongThread) t4).purge();
            } catch (InterruptedException e) {
            }

            // arbiter is run on every state only after all joins, then each result is recorded
            // once into the counter.
            for (int c = 0; c < threads; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < threads; c++) {
                counter.record(rs[c], 1);
            }

            long finish = System.nanoTime();
            long finishAlloc = AllocProfileSupport.getAllocatedBytes();
            // results[0] thus receives the four per-thread deltas from the actor loops plus this
            // whole-method delta; results[1] gets the wall time from the first line of runWith to
            // here.
            results[0] +=finishAlloc - startAlloc;
            results[1] +=finish - start;
        }

    }

    /**
     * Lets the config adjust config.strideCount using the estimator; the outcomes the estimator
     * produces go into the same counter as the API check.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Sets up the states, starts the four workers, lets them run for config.time milliseconds and
     * then requests a stop. The threads are returned started but not joined; each one's Counter
     * comes from its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {

        final int THREAD_COUNT = 4;
        // Example: strideSize 64 and strideCount 10 give 640 state/result pairs, swept in ten
        // chunks of 64.
        final int STATE_COUNT = config.strideSize * config.strideCount;

        L1_L2_L2__S1__S1__S2_Test[] ss = new L1_L2_L2__S1__S1__S2_Test[STATE_COUNT];
        LLLLL_Result[] rs = new LLLLL_Result[STATE_COUNT];

        for (int c = 0; c < STATE_COUNT; c++) {
            ss[c] = new L1_L2_L2__S1__S1__S2_Test();
            rs[c] = new LLLLL_Result();
        }

        // Must exist before the workers start, since each reads workerSync at the top of its first
        // round.
        this.workerSync = new WorkerSync(false, THREAD_COUNT, config.spinLoopStyle);

        // Cleared before the workers start; any WorkerSync built while this is false tells workers
        // to keep going.
        control.stopping = false;

        // When local affinity is on, tries to bind the calling thread as well; a failure here is
        // ignored and the test continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Order matters: the list index matches the actor number and the lane each worker consumes
        // (0 to 3).
        ArrayList<CounterThread<LLLLL_Result>> ts = new ArrayList<>(THREAD_COUNT);
        {
            CounterThread<LLLLL_Result> t = new EvbelixThread_actor1(ss, rs, null);
            ts.add(t);
            t = new EvbelixThread_actor2(ss, rs, null);
            ts.add(t);
            t = new EvbelixThread_actor3(ss, rs, null);
            ts.add(t);
            t = new EvbelixThread_actor4(ss, rs, null);
            ts.add(t);
        }
        // Workers begin sweeping as soon as they start; nothing waits for all four before the
        // first chunk.
        for (CounterThread<LLLLL_Result> t : ts) {
            t.start();
        }

        // Let workers churn for a bit
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // Workers do not read this directly; the next WorkerSync built by a worker copies it, and
        // workers stop only after a full round under that sync.
        control.stopping = true;

        return ts;
    }

    /**
     * Non-static inner class, so it reads the enclosing config, control and the volatile
     * workerSync field; the test field is always null as built by internalRun.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test test)
        {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One loop pass is a round: sweep every chunk with actor1, meeting the other workers at a
         * checkpoint after each chunk, then either stop or consume and reset lane 0 and move to a
         * new WorkerSync. On stop, lane 0 is consumed one last time without reset.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int THREAD_COUNT = 4;

            // Recomputed from config on each call, so it matches the array size only while
            // strideSize and strideCount are as they were when internalRun built the arrays.
            int STATE_COUNT = config.strideSize * config.strideCount;
            int N = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            // Lane 0 binds to localAffinityMap[0]; the map needs at least four entries when local
            // affinity is on, as the other workers use indices 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // sync is read once per round so that every checkpoint, the stop test and postUpdate
            // in one round use the same object even if another worker installs a new one
            // meanwhile.
            while (true) {
                WorkerSync sync = L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int checkpointCount = 0;
                // Example with STATE_COUNT 640 and N 64: chunks cover 0-63, 64-127, up to 576-639,
                // and the checkpoint totals handed to sync are 4, 8, up to 40.
                for (int chunkStart = 0; chunkStart < STATE_COUNT; chunkStart += N) {
                    int chunkEnd = chunkStart + N;
                    evbelix_stride_actor1(chunkStart, chunkEnd);
                    // Grows by THREAD_COUNT per chunk, so all four workers pass the same totals in
                    // the same order during a round, starting again from 0 each round.
                    checkpointCount += THREAD_COUNT;
                    sync.awaitCheckpoint(checkpointCount);
                }

                // we are ready to check if we want to stop
                if (sync.stopping) { break; }

                // consuming tasks
                evbelix_consume_reinit(counter, ss, rs, null, STATE_COUNT, 0);
                // Only a worker for which tryStartUpdate returns true installs the replacement
                // sync; its stopping flag is a snapshot of control.stopping taken now, which is
                // how a stop request reaches the next round.
                if (sync.tryStartUpdate()) {
                    L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, THREAD_COUNT, config.spinLoopStyle);
                }
                // Called by every worker, whether or not it installed the new sync, before it
                // re-reads workerSync for the next round.
                sync.postUpdate();
            }

            // After the stopping round the states hold that round's actor writes, so lane 0 is run
            // through arbiter and recorded once more without reset.
            evbelix_ni_consume_final(counter, ss, rs, null, STATE_COUNT, 0);
            return counter;
        }

        /**
         * Applies actor1 to indices i to l-1; arrays are copied to locals for the loop. actor1 is
         * the only actor handed its result.
         */
        private void evbelix_stride_actor1(int i, int l) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = i; c < l; c++) {
                L1_L2_L2__S1__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int evbelixTrapped = r.evbelix_trap;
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
     * Like EvbelixThread_actor1 but applies actor2, binds to localAffinityMap[1] and consumes lane
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test test)
        {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round structure as evbelix_iteration_actor1, using lane 1 for consuming and the
         * final consume.
         */
        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int THREAD_COUNT = 4;

            int STATE_COUNT = config.strideSize * config.strideCount;
            int N = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int checkpointCount = 0;
                for (int chunkStart = 0; chunkStart < STATE_COUNT; chunkStart += N) {
                    int chunkEnd = chunkStart + N;
                    evbelix_stride_actor2(chunkStart, chunkEnd);
                    checkpointCount += THREAD_COUNT;
                    sync.awaitCheckpoint(checkpointCount);
                }

                // we are ready to check if we want to stop
                if (sync.stopping) { break; }

                // consuming tasks
                evbelix_consume_reinit(counter, ss, rs, null, STATE_COUNT, 1);
                if (sync.tryStartUpdate()) {
                    L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, THREAD_COUNT, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, STATE_COUNT, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so rs is copied to a local but not read.
         */
        private void evbelix_stride_actor2(int i, int l) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = i; c < l; c++) {
                ss[c].actor2();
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
     * Like EvbelixThread_actor1 but applies actor3, binds to localAffinityMap[2] and consumes lane
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test test)
        {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor3() {
            final int THREAD_COUNT = 4;

            int STATE_COUNT = config.strideSize * config.strideCount;
            int N = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int checkpointCount = 0;
                for (int chunkStart = 0; chunkStart < STATE_COUNT; chunkStart += N) {
                    int chunkEnd = chunkStart + N;
                    evbelix_stride_actor3(chunkStart, chunkEnd);
                    checkpointCount += THREAD_COUNT;
                    sync.awaitCheckpoint(checkpointCount);
                }

                // we are ready to check if we want to stop
                if (sync.stopping) { break; }

                // consuming tasks
                evbelix_consume_reinit(counter, ss, rs, null, STATE_COUNT, 2);
                if (sync.tryStartUpdate()) {
                    L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, THREAD_COUNT, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, STATE_COUNT, 2);
            return counter;
        }

        private void evbelix_stride_actor3(int i, int l) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = i; c < l; c++) {
                ss[c].actor3();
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
     * Like EvbelixThread_actor1 but applies actor4, binds to localAffinityMap[3] and consumes lane
     * 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2_L2__S1__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2_L2__S1__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test test)
        {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private org.openjdk.evbelix.util.Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int THREAD_COUNT = 4;

            int STATE_COUNT = config.strideSize * config.strideCount;
            int N = config.strideSize;
            org.openjdk.evbelix.util.Counter<LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync;

                int checkpointCount = 0;
                for (int chunkStart = 0; chunkStart < STATE_COUNT; chunkStart += N) {
                    int chunkEnd = chunkStart + N;
                    evbelix_stride_actor4(chunkStart, chunkEnd);
                    checkpointCount += THREAD_COUNT;
                    sync.awaitCheckpoint(checkpointCount);
                }

                // we are ready to check if we want to stop
                if (sync.stopping) { break; }

                // consuming tasks
                evbelix_consume_reinit(counter, ss, rs, null, STATE_COUNT, 3);
                if (sync.tryStartUpdate()) {
                    L1_L2_L2__S1__S1__S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, THREAD_COUNT, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            evbelix_ni_consume_final(counter, ss, rs, null, STATE_COUNT, 3);
            return counter;
        }

        private void evbelix_stride_actor4(int i, int l) {
            L1_L2_L2__S1__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;

            for (int c = i; c < l; c++) {
                ss[c].actor4();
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
     * Runs arbiter on each state in this lane's quarter and records its result once, with no reset
     * since no round follows. The last parameter is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test last, int STATE_COUNT, int lane) {
        // Floor division makes the four lanes tile the array with no gap or overlap even when
        // STATE_COUNT is not a multiple of 4. Example with 10: lane 0 covers 0-1, lane 1 covers
        // 2-4, lane 2 covers 5-6, lane 3 covers 7-9.
        int s = lane * STATE_COUNT / 4;
        int e = (lane + 1) * STATE_COUNT / 4;
        for (int c = s; c < e; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round consume for one lane, using the same quarter bounds as evbelix_ni_consume_final.
     * Each index is handled by arbiter, then recorded, then cleared so the state and result start
     * the next round empty.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<LLLLL_Result> counter, L1_L2_L2__S1__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2_L2__S1__S1__S2_Test last, int STATE_COUNT, int lane) {
        int s = lane * STATE_COUNT / 4;
        int e = (lane + 1) * STATE_COUNT / 4;
        for (int c = s; c < e; c++) {
            LLLLL_Result r = rs[c];
            L1_L2_L2__S1__S1__S2_Test i = ss[c];
            i.arbiter(r);
            // Clears x1 and x2 back to null so the next round's actors start from that state.
            i.x1 = null;
            i.x2 = null;
            counter.record(r, 1);
            // Clears r1 to r5 only after the result was passed to record, so the round just
            // finished is recorded before its values are removed.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

}
