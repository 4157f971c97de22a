/*
 * Runs a three-thread stress test of L1_S3__S1_S2_S3__S2_Test. Each worker calls one actor method
 * on every state/result pair in shared arrays, one stride at a time, and a shared WorkerSync
 * barrier keeps the three workers on the same stride. After each round, each worker calls arbiter
 * on its own third of the slots and records those outcomes into its private Counter. Before the
 * real run, sanityCheck executes one instance end to end and then feeds resource estimates to
 * config.adjustStrideCount. internalRun starts the workers, sleeps for config.time, then raises
 * control.stopping; the next WorkerSync built carries that flag, and it ends the loop.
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

public final class L1_S3__S1_S2_S3__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Barrier for the current round, shared by all three workers. Between rounds, one worker
     * replaces it; the field is volatile so the other workers see the new instance when they read
     * it at the start of their next round.
     */
    volatile WorkerSync workerSync;

    public L1_S3__S1_S2_S3__S2_Test_jcstress(ForkedTestConfig cfg) {
        super(cfg);
    }

    /**
     * The API check runs first, so an exception thrown by an actor or the arbiter propagates out
     * before the resource pass starts. Both checks record outcomes into the same counter.
     */
    @Override
    public void sanityCheck(Counter<IIII_Result> result) throws Throwable {
        // API sanity
        evbelix_sanityCheck_API(result);

        // Resource sanity
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Calls actor1 exactly once with the single shared state and result used by the API check. Its
     * purge clears the references once the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S3__S1_S2_S3__S2_Test t;
        L1_S3__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S3__S1_S2_S3__S2_Test t, L1_S3__S1_S2_S3__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1( r );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S3__S1_S2_S3__S2_Test t;
        L1_S3__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S3__S1_S2_S3__S2_Test t, L1_S3__S1_S2_S3__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2( );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S3__S1_S2_S3__S2_Test t;
        L1_S3__S1_S2_S3__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S3__S1_S2_S3__S2_Test t, L1_S3__S1_S2_S3__S2_Test s, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3( );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all three actors concurrently on one state object and one shared result. The threads
     * are joined in order, and the first throwable found is rethrown. A thread that threw is not
     * purged, and the threads after it are not joined. On success, exactly one outcome is
     * recorded, with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> result) throws Throwable {
        L1_S3__S1_S2_S3__S2_Test t = new L1_S3__S1_S2_S3__S2_Test();
        IIII_Result r = new IIII_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        a1.start();
        a2.start();
        a3.start();
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();
        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();
        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();
        // Runs only after all three joins, so the arbiter sees every actor's final writes. Join
        // establishes happens-before from each actor thread.
        t.arbiter(r);
        result.record(r, 1);
    }

    /**
     * Runs actor1 over all size slots with no barrier. It returns the bytes this thread allocated
     * in the loop, computed as the allocated-bytes reading after the loop minus the reading before
     * it.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        private void evbelix_check_actor1(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor1( r );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor2, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        private void evbelix_check_actor2(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor2( );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same as the actor1 resource thread, but calls actor3, which takes no result argument.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - startAlloc);
        }

        private void evbelix_check_actor3(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor3( );
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith(size, estimates) call builds size fresh
     * pairs, runs the three actors in parallel, then arbitrates and records every pair. It adds
     * bytes allocated to estimates[0] and elapsed nanoseconds to estimates[1], so repeated calls
     * accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] estimates) {
            long startTime = System.nanoTime();
            long endAlloc = 0;
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_S3__S1_S2_S3__S2_Test[] ss = new L1_S3__S1_S2_S3__S2_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = new L1_S3__S1_S2_S3__S2_Test();
                IIII_Result r = new IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            a1.start();
            a2.start();
            a3.start();
            // If the join is interrupted, that thread's allocation count is not added and its
            // purge is skipped; the estimate still continues.
            try {
                a1.join();
                estimates[0] += a1.result();
                a1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a2.join();
                estimates[0] += a2.result();
                a2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                a3.join();
                estimates[0] += a3.result();
                a3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration starts only after every join has returned or been interrupted. Recording
            // happens in a separate loop after all arbiter calls.
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                counter.record(r, 1);
            }
            long endTime = System.nanoTime();
            endAlloc = AllocProfileSupport.getAllocatedBytes();
            // estimates[0] therefore holds two parts: the per-thread byte counts added above, and
            // everything this thread allocated from the start of the call, including the arrays,
            // the state and result objects, and the counter updates.
            estimates[0] += (endAlloc - startMem);
            // Elapsed time covers everything from allocating the arrays to the last record call.
            estimates[1] += (endTime - startTime);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> result) throws Throwable {
        config.adjustStrideCount( new TestResourceEstimator(result) );
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // Despite its name, threads holds the number of slots, not threads. With strideSize 256
        // and strideCount 40, it is 10240 state/result pairs, and all three workers share them.
        int threads = config.strideSize * config.strideCount;
        L1_S3__S1_S2_S3__S2_Test[] ss = new L1_S3__S1_S2_S3__S2_Test[threads];
        IIII_Result[] rs = new IIII_Result[threads];
        for (int c = 0; c < threads; c++) {
            L1_S3__S1_S2_S3__S2_Test s = new L1_S3__S1_S2_S3__S2_Test();
            IIII_Result r = new IIII_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // The first barrier always has stopping false, so every run completes at least two rounds.
        // Round one ends with a reset, and a later WorkerSync must carry control.stopping before
        // any worker can leave the loop.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start, so that a true value left by an earlier run does not
        // end this one at its first barrier change.
        control.stopping = false;
        // A failed bind of the calling thread is ignored. Each worker binds itself separately to
        // its entry in localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        ArrayList<CounterThread<IIII_Result>> threadGroup = new ArrayList<>(3);
        threadGroup.add(new EvbelixThread_actor1(ss, rs, null));
        threadGroup.add(new EvbelixThread_actor2(ss, rs, null));
        threadGroup.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<IIII_Result> t : threadGroup) {
            t.start();
        }
        // With time 0 or less, there is no sleep and the flag is raised at once. The workers still
        // finish the rounds described above.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        control.stopping = true;
        // Returns while the workers may still be running. Each worker's Counter is available as
        // its internalRun result.
        return threadGroup;
    }

    /*---- consume(Counter, S, R) ----*/
    public static void evbelix_ni_consume_final(Counter<IIII_Result> result, L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L1_S3__S1_S2_S3__S2_Test t, int threads, int workerId) {
        // Splits the slots into three contiguous ranges with integer division. For threads=10:
        // worker 0 gets [0,3), worker 1 gets [3,6), worker 2 gets [6,10). The ranges cover every
        // slot exactly once, so no slot is arbitrated or counted twice.
        int from = threads * workerId / 3;
        int to = threads * (workerId + 1) / 3;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_S3__S1_S2_S3__S2_Test s = ss[c];
            s.arbiter( r );
            result.record(r, 1);
        }
    }

    /**
     * Uses the same partition as the final consume. After the arbiter, it zeroes x1, x2 and x3 so
     * the next round starts from the initial state. The result is recorded before r1 to r4 are
     * cleared; reversing the two steps would record all zeros.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> result, L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L1_S3__S1_S2_S3__S2_Test t, int threads, int workerId) {
        int from = threads * workerId / 3;
        int to = threads * (workerId + 1) / 3;
        for (int c = from; c < to; c++) {
            IIII_Result r = rs[c];
            L1_S3__S1_S2_S3__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = 0;
            s.x3 = 0;
            s.x2 = 0;
            result.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0; 
        }
    }

    /**
     * A non-static inner class, so it reads config, control and workerSync from the enclosing
     * runner. Its t field is passed as null.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S3__S1_S2_S3__S2_Test t;

        public EvbelixThread_actor1(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L1_S3__S1_S2_S3__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over rounds. Each round runs every stride, then consumes worker 0's slots, then
         * either stops or resets and moves to a fresh barrier. The Counter is private to this
         * thread and is returned when the loop exits.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            int cnt = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                // Index 0 matches worker id 0. The other workers use indexes 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so the whole round uses one barrier even if another worker
                // publishes a new one mid-round.
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < cnt; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The checkpoint grows by 3, the worker count, per stride. After stride k,
                    // awaitCheckpoint receives 3k, which keeps all three workers on the same
                    // stride.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // stopping belongs to this round's barrier and was copied from control.stopping
                // when that barrier was built. The final consume therefore sees a complete round,
                // and it skips the reset because no round follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, cnt, 0);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, cnt, 0);
                // Only the worker whose tryStartUpdate returns true builds the next barrier. That
                // barrier captures control.stopping as it is right now. Every worker then calls
                // postUpdate on the old barrier.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Calls actor1 on slots [from, to). Each result object receives this actor's reads.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S3__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int t = r.evbelix_trap;
                s.actor1( r );
            }
        }

        /**
         * Drops the array references after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            t = null;
        }
}

    /**
     * Same round structure as EvbelixThread_actor1, with worker id 1 and affinity index 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S3__S1_S2_S3__S2_Test t;

        public EvbelixThread_actor2(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L1_S3__S1_S2_S3__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same as evbelix_iteration_actor1, but consumes the middle third of the slots, using
         * worker id 1.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            int cnt = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < cnt; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, cnt, 1);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, cnt, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Calls actor2 on slots [from, to). It writes only to the state objects.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_S3__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor2( );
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
     * Same round structure as EvbelixThread_actor1, with worker id 2 and affinity index 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S3__S1_S2_S3__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S3__S1_S2_S3__S2_Test t;

        public EvbelixThread_actor3(L1_S3__S1_S2_S3__S2_Test[] ss, IIII_Result[] rs, L1_S3__S1_S2_S3__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same as evbelix_iteration_actor1, but consumes the last third of the slots, which
         * includes any remainder from the integer division.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            int cnt = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<IIII_Result> result = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < cnt; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(result, ss, rs, null, cnt, 2);
                    break;
                }
                evbelix_consume_reinit(result, ss, rs, null, cnt, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return result;
        }

        /**
         * Calls actor3 on slots [from, to). It writes only to the state objects.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_S3__S1_S2_S3__S2_Test[] ss = this.ss;
            IIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S3__S1_S2_S3__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                s.actor3( );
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
