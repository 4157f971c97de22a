/*
 * Runs four actor methods of L1_L2__L1_S1__S2__S2_Test concurrently over shared arrays of states
 * and LLLLL_Result objects, then judges each state with arbiter and tallies the results in
 * Counters. sanityCheck first runs one state once on four plain threads, then times a batch of
 * states through TestResourceEstimator, which it hands to config.adjustStrideCount. internalRun
 * builds strideSize * strideCount states and starts four CounterThreads, each calling one actor on
 * every state stride by stride and meeting at WorkerSync checkpoints. Between rounds each worker
 * arbitrates and resets its own quarter of the arrays, and a worker may publish a fresh WorkerSync
 * through the volatile workerSync field.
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
 * Runner over LLLLL_Result whose nested threads all share the same ss and rs arrays; actor1 and
 * actor2 take a result, while actor3 and actor4 take none.
 */
public final class L1_L2__L1_S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Passes the forked config to Runner; the config and control fields read below are not
     * declared in this class, so they come from Runner.
     */
    public L1_L2__L1_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-shot API check before the resource estimate, so a throwable from any actor
     * stops the check before stride sizing begins.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Plain thread for the API check that calls actor1 with the shared result; t arrives as null
     * from the caller, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test t;
        L1_L2__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor1(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same as the actor1 wrapper but calls actor2, which also receives the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test t;
        L1_L2__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor2(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor3, which takes no result, so r is held here only to be cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test t;
        L1_L2__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor3(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Calls actor4; like actor3 it is not given r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S1__S2__S2_Test t;
        L1_L2__L1_S1__S2__S2_Test s;
        LLLLL_Result r;
        public EvbelixThread_APICheck_actor4(L1_L2__L1_S1__S2__S2_Test t, L1_L2__L1_S1__S2__S2_Test s, LLLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs each actor once on one shared state and one result, all four threads at once, then
     * joins them in order 1 to 4. The first thread found with a stored throwable in that order has
     * it rethrown, leaving later threads unjoined; otherwise the single outcome is judged and
     * recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L1_S1__S2__S2_Test evbelix_t = new L1_L2__L1_S1__S2__S2_Test();
        LLLLL_Result evbelix_r = new LLLLL_Result();
        VoidThread evbelix_A1 = new EvbelixThread_APICheck_actor1(null, evbelix_t, evbelix_r);
        VoidThread evbelix_A2 = new EvbelixThread_APICheck_actor2(null, evbelix_t, evbelix_r);
        VoidThread evbelix_A3 = new EvbelixThread_APICheck_actor3(null, evbelix_t, evbelix_r);
        VoidThread evbelix_A4 = new EvbelixThread_APICheck_actor4(null, evbelix_t, evbelix_r);
        evbelix_A1.start();
        evbelix_A2.start();
        evbelix_A3.start();
        evbelix_A4.start();
        evbelix_A1.join();
        if (evbelix_A1.throwable() != null) {
            throw evbelix_A1.throwable();
        }
        evbelix_A1.purge();
        evbelix_A2.join();
        if (evbelix_A2.throwable() != null) {
            throw evbelix_A2.throwable();
        }
        evbelix_A2.purge();
        evbelix_A3.join();
        if (evbelix_A3.throwable() != null) {
            throw evbelix_A3.throwable();
        }
        evbelix_A3.purge();
        evbelix_A4.join();
        if (evbelix_A4.throwable() != null) {
            throw evbelix_A4.throwable();
        }
        evbelix_A4.purge();
        // arbiter must follow every join, because the joins are what make the actors' writes
        // visible to this thread.
        evbelix_t.arbiter(evbelix_r);
        counter.record(evbelix_r, 1);
    }

    /**
     * Allocation-measuring worker for the estimate: runs actor1 across the first size entries of
     * ss and rs and returns the bytes allocated around that loop as its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            // Both readings are taken on this worker thread, so the difference covers the loop's
            // allocations here; a reading of 1,000 before and 4,200 after yields 3,200.
            long allocTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocTime);
        }

        private void evbelix_check_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the array references once the result has been read; size is left as is.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 worker, calling actor2 on each state with its matching
     * result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocTime);
        }

        private void evbelix_check_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    /**
     * Same measurement, calling actor3, which takes no result; rs is held but not read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocTime);
        }

        private void evbelix_check_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Same measurement with actor4; rs is not read here either.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }
        @Override
        public long internalRun() {
            long allocTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes() - allocTime);
        }

        private void evbelix_check_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * Estimator that runs the whole test runs times on fresh states, adds allocated bytes and
     * elapsed time into the caller's results array, and records every outcome into the shared
     * counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }
        @Override
        public void runWith(int runs, long[] results) {
            // results[1] receives the nanoTime span of the whole call, including building the
            // arrays, the four threads and the arbiter and record loops.
            long runtimeTimeStart = System.nanoTime();
            long allocTimeStart = AllocProfileSupport.getAllocatedBytes();
            // Each run gets its own state and result, so index c of ss and rs pair up for the
            // actors and for arbiter.
            L1_L2__L1_S1__S2__S2_Test[] ss = new L1_L2__L1_S1__S2__S2_Test[runs];
            LLLLL_Result[] rs = new LLLLL_Result[runs];
            for (int c = 0; c < runs; c++) {
                L1_L2__L1_S1__S2__S2_Test s = new L1_L2__L1_S1__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            // All four workers share the same arrays and walk them in index order without
            // checkpoints, so one actor may reach a state before or after the others.
            LongThread evbelix_A1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, runs);
            LongThread evbelix_A2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, runs);
            LongThread evbelix_A3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, runs);
            LongThread evbelix_A4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, runs);
            evbelix_A1.start();
            evbelix_A2.start();
            evbelix_A3.start();
            evbelix_A4.start();
            // An interrupted join skips that worker's result and purge, and the method continues
            // with the next worker.
            try {
                evbelix_A1.join();
                // results[0] gathers each worker's own byte count; with four workers reporting 500
                // each, the slot grows by 2,000 before the overall delta is added.
                results[0] += evbelix_A1.result();
                evbelix_A1.purge();
            } catch (InterruptedException e) {}
            try {
                evbelix_A2.join();
                results[0] += evbelix_A2.result();
                evbelix_A2.purge();
            } catch (InterruptedException e) {}
            try {
                evbelix_A3.join();
                results[0] += evbelix_A3.result();
                evbelix_A3.purge();
            } catch (InterruptedException e) {}
            try {
                evbelix_A4.join();
                results[0] += evbelix_A4.result();
                evbelix_A4.purge();
            } catch (InterruptedException e) {}
            // Arbiter runs after the join attempts, and recording follows in a separate pass over
            // the same indices.
            for (int c = 0; c < runs; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < runs; c++) {
                counter.record(rs[c], 1);
            }
            long runtimeTimeEnd = System.nanoTime();
            long allocTimeEnd = AllocProfileSupport.getAllocatedBytes();
            // The overall allocation delta, measured on this thread, is added on top of the
            // per-worker byte counts already in results[0].
            results[0] += (allocTimeEnd - allocTimeStart);
            results[1] += (runtimeTimeEnd - runtimeTimeStart);
        }
    }

    /**
     * Passes an estimator over the same counter to config.adjustStrideCount, so any runWith call
     * made with it records outcomes into this sanity counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Allocates evbelix_STATE_ID = strideSize * strideCount fresh state and result pairs (for
     * example 4 * 3 = 12), starts the four workers on them and returns the threads without joining
     * them. control.stopping is cleared before any worker starts and set again after the optional
     * sleep; when config.time is zero or negative it is set right after the starts.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int evbelix_STATE_ID = config.strideSize * config.strideCount;
        L1_L2__L1_S1__S2__S2_Test[] ss = new L1_L2__L1_S1__S2__S2_Test[evbelix_STATE_ID];
        LLLLL_Result[] rs = new LLLLL_Result[evbelix_STATE_ID];
        for (int c = 0; c < evbelix_STATE_ID; c++) {
            ss[c] = new L1_L2__L1_S1__S2__S2_Test();
            rs[c] = new LLLLL_Result();
        }
        // The first WorkerSync is built with stopping false for four parties; workers later
        // replace it, copying control.stopping at that moment.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // Under local affinity the calling thread tries to bind itself; a failure leaves it
        // unbound and the run goes on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Not bound;
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // The last argument is null, so each worker's test field stays null.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {

            }
        }
        // Workers do not read control directly; the flag reaches them only when a WorkerSync built
        // after this point is the one a round reads, and that round ends with the final consume.
        control.stopping = true;
        return threads;
    }

    /**
     * Shared by all four workers; volatile so a replacement published by one worker is seen by the
     * others when they read it at the top of their next round.
     */
    volatile WorkerSync workerSync;

    /**
     * Worker that runs actor1 on every state each round and, between rounds, judges and resets the
     * indices in its own quarter of the arrays, chosen by evbelix_HART_ID 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S1__S2__S2_Test test) {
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
         * Each round reads workerSync once into s, so every checkpoint and the stop decision in
         * that round use one object. Strides of strideSize states run in order, and after each one
         * checkpoint grows by 4, the party count given to WorkerSync: with strideSize 2 and
         * strideCount 3 the bases are 0, 2 and 4 and the checkpoints 4, 8 and 12.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            final int evbelix_STATE_ID = config.strideSize * config.strideCount;
            final int evbelix_HART_ID = 0;
            final int evbelix_STRIDE_SIZE = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            // Binding uses slot 0 of localAffinityMap; with actor4 using slot 3, the map needs at
            // least four entries when localAffinity is on.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[evbelix_HART_ID]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < evbelix_STATE_ID; base += evbelix_STRIDE_SIZE) {
                    evbelix_stride_actor1(base, base + evbelix_STRIDE_SIZE);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // When stopping, this worker arbitrates and records its quarter without resetting
                // and leaves; otherwise it arbitrates, records and resets its quarter, and
                // tryStartUpdate decides whether this worker installs the next WorkerSync, which
                // carries control.stopping as read now.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    // postUpdate is called by every worker whether or not it installed the
                    // replacement.
                    s.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Caches the arrays in locals and calls actor1 with each state's own result over the
         * half-open range from to to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[c];
                LLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Drops the shared arrays once the worker is done; the counter it returned is a local and
         * is not touched.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }

    }

    /**
     * Worker for actor2 with evbelix_HART_ID 1; its loop and checkpoints match the actor1 worker,
     * and between rounds it owns the second quarter of the arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Uses localAffinityMap slot 1 and consumes indices from STATE_ID / 4 up to 2 * STATE_ID /
         * 4.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            final int evbelix_STATE_ID = config.strideSize * config.strideCount;
            final int evbelix_HART_ID = 1;
            final int evbelix_STRIDE_SIZE = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[evbelix_HART_ID]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < evbelix_STATE_ID; base += evbelix_STRIDE_SIZE) {
                    evbelix_stride_actor2(base, base + evbelix_STRIDE_SIZE);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S1__S2__S2_Test t = ss[c];
                LLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                t.actor2(r);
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
     * Worker for actor3 with evbelix_HART_ID 2, owning the third quarter of the arrays between
     * rounds.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S1__S2__S2_Test test) {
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
            final int evbelix_STATE_ID = config.strideSize * config.strideCount;
            final int evbelix_HART_ID = 2;
            final int evbelix_STRIDE_SIZE = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[evbelix_HART_ID]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < evbelix_STATE_ID; base += evbelix_STRIDE_SIZE) {
                    evbelix_stride_actor3(base, base + evbelix_STRIDE_SIZE);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor3 takes no result, so rs is loaded but not used in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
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
     * Worker for actor4 with evbelix_HART_ID 3, owning the last quarter, which ends at
     * evbelix_STATE_ID.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L1_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S1__S2__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S1__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            final int evbelix_STATE_ID = config.strideSize * config.strideCount;
            final int evbelix_HART_ID = 3;
            final int evbelix_STRIDE_SIZE = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[evbelix_HART_ID]);
            }
            while (true) {
                final WorkerSync s = workerSync;
                int checkpoint = 0;
                for (int base = 0; base < evbelix_STATE_ID; base += evbelix_STRIDE_SIZE) {
                    evbelix_stride_actor4(base, base + evbelix_STRIDE_SIZE);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, evbelix_STATE_ID, evbelix_HART_ID);
                    if (s.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    s.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Like actor3, actor4 is called on the state alone.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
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
     * Arbitrates and records, without resetting, the slice from HART_ID * N / 4 up to (HART_ID +
     * 1) * N / 4, where N is evbelix_STATE_ID. Integer division keeps the four slices adjacent and
     * covering 0 to N: for N = 10 they are 0-2, 2-5, 5-7 and 7-10, so with IDs 0 to 3 each index
     * is consumed by exactly one worker.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter,
                                                 L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs,
                                                 L1_L2__L1_S1__S2__S2_Test t,
                                                 int evbelix_STATE_ID,
                                                 int evbelix_HART_ID) {
        int evbelix_HART_COUNT = 4;
        // Multiplying before dividing spreads uneven remainders across the slices; it also needs 4
        // * N to fit in an int.
        int begin = evbelix_HART_ID * evbelix_STATE_ID / evbelix_HART_COUNT;
        int end = (evbelix_HART_ID + 1) * evbelix_STATE_ID / evbelix_HART_COUNT;
        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L2__L1_S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Takes the same slice as the final consume, but after arbiter and record it sets the state's
     * x1 and x2 and the result's r1 to r5 back to null, so the next round starts each pair from
     * nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter,
                                               L1_L2__L1_S1__S2__S2_Test[] ss, LLLLL_Result[] rs,
                                               L1_L2__L1_S1__S2__S2_Test t,
                                               int evbelix_STATE_ID,
                                               int evbelix_HART_ID) {
        int evbelix_HART_COUNT = 4;
        int begin = evbelix_HART_ID * evbelix_STATE_ID / evbelix_HART_COUNT;
        int end = (evbelix_HART_ID + 1) * evbelix_STATE_ID / evbelix_HART_COUNT;
        for (int c = begin; c < end; c++) {
            LLLLL_Result r = rs[c];
            L1_L2__L1_S1__S2__S2_Test s = ss[c];
            // Order matters here: arbiter and record see the values this round left, and only then
            // are the fields nulled; recording after the r fields are cleared would count null
            // values instead.
            s.arbiter(r);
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
}
