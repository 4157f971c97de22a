/*
 * Runs one four-actor concurrency test: a sanity pass first runs each actor once on a single
 * state, then a resource estimator runs timed and byte-counted batches, and the main run starts
 * four worker threads that each apply one actor across a shared array of state and result objects.
 * Workers walk the array stride by stride, calling awaitCheckpoint on a WorkerSync after each
 * stride, then each judges and records its own quarter of the array with the arbiter. Between
 * rounds one worker installs a new WorkerSync through the volatile field, and that object carries
 * the stopping flag that internalRun raises after the configured time. Each worker returns its own
 * Counter of observed results.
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
 * Runner for four-int results; the worker classes further down are inner classes so they can read
 * config, control and workerSync of this runner.
 */
public final class L1_S1_L2__S1__S2__S2_Test_jcstress extends Runner<IIII_Result> {

    /**
     * Shared round object for the four workers; one worker replaces it between rounds, and it is
     * volatile so every worker reads the new instance at the top of its next round.
     */
    volatile WorkerSync workerSync;

    public L1_S1_L2__S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 once on the shared state and passes it the result object to write into; the
     * next three API-check threads differ only in calling actor2, actor3 and actor4, which take no
     * result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
        L1_S1_L2__S1__S2__S2_Test t;
        L1_S1_L2__S1__S2__S2_Test s;
        IIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1_L2__S1__S2__S2_Test t, L1_S1_L2__S1__S2__S2_Test s, IIII_Result r) {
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
     * Builds one state and one result and starts all four actors on them at once, then joins the
     * threads in order 1 to 4. The first failing actor in that order has its throwable rethrown,
     * and any later threads are then left unjoined. The result is filled in by arbiter and
     * recorded once, with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        L1_S1_L2__S1__S2__S2_Test evbelix_test = new L1_S1_L2__S1__S2__S2_Test();
        IIII_Result evbelix_result = new IIII_Result();
        VoidThread evbelix_t1 = new EvbelixThread_APICheck_actor1(null, evbelix_test, evbelix_result);
        VoidThread evbelix_t2 = new EvbelixThread_APICheck_actor2(null, evbelix_test, evbelix_result);
        VoidThread evbelix_t3 = new EvbelixThread_APICheck_actor3(null, evbelix_test, evbelix_result);
        VoidThread evbelix_t4 = new EvbelixThread_APICheck_actor4(null, evbelix_test, evbelix_result);
        evbelix_t1.start();
        evbelix_t2.start();
        evbelix_t3.start();
        evbelix_t4.start();
        evbelix_t1.join();
        if (evbelix_t1.throwable() != null) {
            throw evbelix_t1.throwable();
        }
        evbelix_t1.purge();
        evbelix_t2.join();
        if (evbelix_t2.throwable() != null) {
            throw evbelix_t2.throwable();
        }
        evbelix_t2.purge();
        evbelix_t3.join();
        if (evbelix_t3.throwable() != null) {
            throw evbelix_t3.throwable();
        }
        evbelix_t3.purge();
        evbelix_t4.join();
        if (evbelix_t4.throwable() != null) {
            throw evbelix_t4.throwable();
        }
        evbelix_t4.purge();
        // arbiter runs only after all four threads are joined, so by the join rule it sees every
        // write the actors made.
        evbelix_test.arbiter(evbelix_result);
        counter.record(evbelix_result, 1);
    }

    /**
     * Runs actor1 over the first r states in order and reports the bytes allocated during that
     * loop, as the difference of two getAllocatedBytes readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int r;
        public EvbelixThread_ResourceCheck_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, r);
            long v2 = AllocProfileSupport.getAllocatedBytes();
            return v2 - v1;
        }

        /**
         * Index i pairs state ss[i] with result rs[i]; r must not exceed either array length.
         */
        private void evbelix_check_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            for (int i = 0; i < r; i++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[i];
                IIII_Result result = rs[i];
                s.actor1(result);
            }
        }

        /**
         * Clears only the array references; r is a plain int.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same loop and allocation measurement as the actor1 resource thread, but calls actor2 on each
     * state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int r;
        public EvbelixThread_ResourceCheck_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, r);
            long v2 = AllocProfileSupport.getAllocatedBytes();
            return v2 - v1;
        }

        private void evbelix_check_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            for (int i = 0; i < r; i++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same loop and allocation measurement as the actor1 resource thread, but calls actor3 on each
     * state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int r;
        public EvbelixThread_ResourceCheck_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, r);
            long v2 = AllocProfileSupport.getAllocatedBytes();
            return v2 - v1;
        }

        private void evbelix_check_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            for (int i = 0; i < r; i++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[i];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same loop and allocation measurement as the actor1 resource thread, but calls actor4 on each
     * state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        int r;
        public EvbelixThread_ResourceCheck_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.r = r;
        }

        @Override
        public long internalRun() {
            long v1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, r);
            long v2 = AllocProfileSupport.getAllocatedBytes();
            return v2 - v1;
        }

        private void evbelix_check_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, int r) {
            for (int i = 0; i < r; i++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[i];
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; each runWith call runs one full batch of r states
     * through all four actors and adds its cost into the caller's array.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * res[0] collects bytes and res[1] nanoseconds, and both are added to rather than set, so
         * repeated calls accumulate. res[0] receives each actor thread's own allocation delta and
         * then the delta for the whole call. Example: with r = 100, one call allocates 100 states
         * and 100 results, runs each actor over all 100, judges and records 100 results, then adds
         * its byte and time deltas.
         */
        @Override
        public void runWith(int r, long[] res) {
            // Both readings are taken before the arrays are built, so the totals include
            // allocating the states and results.
            long nanos = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();

            L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[r];
            IIII_Result[] rs = new IIII_Result[r];
            for (int i = 0; i < r; i++) {
                ss[i] = new L1_S1_L2__S1__S2__S2_Test();
                rs[i] = new IIII_Result();
            }

            LongThread t1actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, r);
            LongThread t1actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, r);
            LongThread t1actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, r);
            LongThread t1actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, r);
            t1actor1.start();
            t1actor2.start();
            t1actor3.start();
            t1actor4.start();
            // Each join has its own try block; if it is interrupted, that thread's bytes are not
            // added and it is not purged, and the method goes on to the next thread.
            try {
                t1actor1.join();
                res[0] += t1actor1.result();
                t1actor1.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t1actor2.join();
                res[0] += t1actor2.result();
                t1actor2.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t1actor3.join();
                res[0] += t1actor3.result();
                t1actor3.purge();
            } catch (InterruptedException e) { /* ignore */ }
            try {
                t1actor4.join();
                res[0] += t1actor4.result();
                t1actor4.purge();
            } catch (InterruptedException e) { /* ignore */ }

            // When every join above completed, each arbiter call sees all four actors' writes to
            // that state.
            for (int i = 0; i < r; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Results are recorded in a second pass, after every state has been judged.
            for (int i = 0; i < r; i++) {
                counter.record(rs[i], 1);
            }
            long nanos2 = System.nanoTime();
            long bytes2 = AllocProfileSupport.getAllocatedBytes();
            // Whole-call allocation is added to the same slot that already holds the per-thread
            // deltas.
            res[0] += (bytes2 - bytes);
            res[1] += (nanos2 - nanos);
        }

    }

    /**
     * The same counter receives the results recorded by the estimator batches and by the API
     * check.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        int strideSize = config.strideSize;
        int strideCount = config.strideCount;
        // Every worker recomputes this same product from config, so all of them agree on the array
        // length.
        int totalStates = strideSize * strideCount;

        L1_S1_L2__S1__S2__S2_Test[] ss = new L1_S1_L2__S1__S2__S2_Test[totalStates];
        IIII_Result[] rs = new IIII_Result[totalStates];
        for (int c = 0; c < totalStates; c++) {
            ss[c] = new L1_S1_L2__S1__S2__S2_Test();
            rs[c] = new IIII_Result();
        }
        // The first round's sync is built with stopping false; 4 is the number of workers added
        // below.
        this.workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Reset before the workers start, so any WorkerSync built before the sleep ends is created
        // with stopping false.
        control.stopping = false;
        // Binding failures are ignored and the run goes on unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // best effort
            }
        }
        ArrayList<CounterThread<IIII_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<IIII_Result> t : threads) {
            t.start();
        }
        // With a time of 0 or less there is no sleep and stopping is raised at once; workers still
        // finish the first round, since its sync was built with false, and the round whose sync is
        // built after the flag rose is the last.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // stop early
            }
        }
        // Workers see this flag only through the next WorkerSync one of them builds, so stopping
        // takes effect from a later round, never mid-round.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records one quarter of the states without resetting them, for the final round.
     * Bounds are threadNum * totalStates / 4 to (threadNum + 1) * totalStates / 4, so the four
     * quarters cover the array with no gap or overlap even when totalStates is not a multiple of
     * 4; for 6 states the ranges are [0,1), [1,3), [3,4), [4,6).
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, final L1_S1_L2__S1__S2__S2_Test[] ss, final IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test, final int totalStates, final int threadNum) {
        int strideStart = threadNum * totalStates / 4;
        int strideEnd = (threadNum + 1) * totalStates / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Covers the same quarter as the final pass but also resets each state and result, so they can
     * be reused in the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, final L1_S1_L2__S1__S2__S2_Test[] ss, final IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test test, final int totalStates, final int threadNum) {
        int strideStart = threadNum * totalStates / 4;
        int strideEnd = (threadNum + 1) * totalStates / 4;
        for (int c = strideStart; c < strideEnd; c++) {
            IIII_Result r = rs[c];
            L1_S1_L2__S1__S2__S2_Test s = ss[c];
            s.arbiter(r);
            // State fields go back to 0 only after arbiter has read them.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // Result fields are zeroed only after record, so the recorded result carries this
            // round's values.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }

    /**
     * Worker for actor1. Workers 2 to 4 repeat this shape with their own actor, affinity slot and
     * quarter index.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor1(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round walks all strides in order, and after each stride the checkpoint count c
         * grows by 4, the party count given to each WorkerSync. Example: strideSize 2 and
         * strideCount 3 give strides [0,2), [2,4), [4,6) with checkpoint counts 4, 8, 12. After
         * that the worker judges its quarter: if this round's sync was built with stopping set, it
         * does a final pass and returns its counter, otherwise it resets its quarter and starts
         * another round.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalStates = strideSize * strideCount;
            final int stride = strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to actor1; the other workers use slots 1 to
                // 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round from the volatile field, so a replacement installed during a
                // round only affects the next round; c restarts at 0 along with it.
                final WorkerSync sync = workerSync;
                int c = 0;
                int strideStart = c;

                while (strideStart < totalStates) {
                    final int strideEnd = strideStart + stride;
                    evbelix_stride_actor1(strideStart, strideEnd);
                    c += 4;
                    sync.awaitCheckpoint(c);
                    strideStart += stride;
                }
                // stopping is fixed when the sync is built, so a stop raised during this round is
                // seen only by the next round's sync.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 0);
                    break;
                }
                // Quarter index 0; each worker passes its own index, so together the four cover
                // every state once.
                evbelix_consume_reinit(counter, ss, rs, null, totalStates, 0);
                // The worker for which tryStartUpdate returns true builds the next sync, copying
                // control.stopping at that moment; every worker then calls postUpdate on the old
                // sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor1 on each state in [strideStart, strideEnd) with its paired result; since
         * strides step by strideSize from 0 up to strideSize * strideCount, the last strideEnd
         * equals totalStates.
         */
        private void evbelix_stride_actor1(final int strideStart, final int strideEnd) {
            final L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                IIII_Result r = rs[c];
                int a = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Clears this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }

    }

    /**
     * Worker for actor2, which needs no result object, so its stride loop reads only the state
     * array.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor2(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalStates = strideSize * strideCount;
            final int stride = strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 1 of the affinity map belongs to actor2.
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int c = 0;
                int strideStart = c;

                while (strideStart < totalStates) {
                    final int strideEnd = strideStart + stride;
                    evbelix_stride_actor2(strideStart, strideEnd);
                    c += 4;
                    sync.awaitCheckpoint(c);
                    strideStart += stride;
                }
                if (sync.stopping) {
                    // Quarter index 1 in both the final and the reset pass.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStates, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor2 on each state in [strideStart, strideEnd).
         */
        private void evbelix_stride_actor2(final int strideStart, final int strideEnd) {
            final L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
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
     * Worker for actor3; same round and checkpoint pattern as the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor3(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalStates = strideSize * strideCount;
            final int stride = strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 2 of the affinity map belongs to actor3.
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int c = 0;
                int strideStart = c;

                while (strideStart < totalStates) {
                    final int strideEnd = strideStart + stride;
                    evbelix_stride_actor3(strideStart, strideEnd);
                    c += 4;
                    sync.awaitCheckpoint(c);
                    strideStart += stride;
                }
                if (sync.stopping) {
                    // Quarter index 2 in both the final and the reset pass.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStates, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor3 on each state in [strideStart, strideEnd).
         */
        private void evbelix_stride_actor3(final int strideStart, final int strideEnd) {
            final L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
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
     * Worker for actor4; same round and checkpoint pattern as the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        L1_S1_L2__S1__S2__S2_Test[] ss;
        IIII_Result[] rs;
        L1_S1_L2__S1__S2__S2_Test s;

        public EvbelixThread_actor4(L1_S1_L2__S1__S2__S2_Test[] ss, IIII_Result[] rs, L1_S1_L2__S1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {
            final int strideSize = config.strideSize;
            final int strideCount = config.strideCount;
            final int totalStates = strideSize * strideCount;
            final int stride = strideSize;
            Counter<IIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 3 of the affinity map belongs to actor4, so the map needs at least four
                // entries when local affinity is on.
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            while (true) {
                final WorkerSync sync = workerSync;
                int c = 0;
                int strideStart = c;

                while (strideStart < totalStates) {
                    final int strideEnd = strideStart + stride;
                    evbelix_stride_actor4(strideStart, strideEnd);
                    c += 4;
                    sync.awaitCheckpoint(c);
                    strideStart += stride;
                }
                if (sync.stopping) {
                    // Quarter index 3 takes the last quarter, whose end is exactly totalStates.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalStates, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalStates, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Calls actor4 on each state in [strideStart, strideEnd).
         */
        private void evbelix_stride_actor4(final int strideStart, final int strideEnd) {
            final L1_S1_L2__S1__S2__S2_Test[] ss = this.ss;
            for (int c = strideStart; c < strideEnd; c++) {
                L1_S1_L2__S1__S2__S2_Test s = ss[c];
                s.actor4();
            }
        }

        /**
         * Clears this worker's references to the shared arrays.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }

    }
}
