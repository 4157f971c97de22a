/*
 * Runs one concurrency test object through four actor threads and tallies the outcomes its arbiter
 * reports. sanityCheck first runs a single test object once on four plain threads, rethrowing any
 * thread's failure. It then hands a TestResourceEstimator to the config so the stride count can be
 * sized. internalRun allocates strideSize * strideCount test/result pairs and starts four
 * CounterThreads. Each calls one actor method over every pair in stride-sized steps, meeting at
 * checkpoints on the shared volatile workerSync. After each batch every worker arbitrates, records
 * and resets its own quarter of the pairs, and one worker installs a fresh WorkerSync; once a
 * batch's sync reports stopping, each worker consumes its quarter a final time and returns its
 * counter.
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

public final class L1_L2__L2_S1__S2__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * Replaced after every batch by whichever worker wins tryStartUpdate; volatile so the other
     * workers read the new object at the top of their next batch.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_S1__S2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check, so an exception from any actor propagates
        // before any stride sizing is attempted.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Plain thread for the API check that calls actor1 once on the test object and result it was
     * given; the actor2 to actor4 variants below differ only in the actor they call, and the
     * actor3 and actor4 ones do not pass the result.
     */
    private static class EvbelixThread_APICheck_actor1
            extends VoidThread {

        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, LLLLL_Result r) {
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
            // Dropping the references lets the test object and result be collected; the API check
            // calls purge only after joining the thread.
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2
            extends VoidThread {

        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor3
            extends VoidThread {

        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, LLLLL_Result r) {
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

    private static class EvbelixThread_APICheck_actor4
            extends VoidThread {

        L1_L2__L2_S1__S2__S2_Test t;
        L1_L2__L2_S1__S2__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_S1__S2__S2_Test t, L1_L2__L2_S1__S2__S2_Test s, LLLLL_Result r) {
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

    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        // One test object and one result are shared by all four threads, so each actor runs once
        // against the same state before arbiter reads it.
        L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        // Threads are joined in order 1 to 4, and the first failure found in that order is
        // rethrown at once, so the later threads are then neither joined nor purged.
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
        // arbiter runs only after all four joins, so it reads the state left by every actor; the
        // single outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first strideSize pairs in one pass and returns, as its long result, the
     * bytes AllocProfileSupport reports as allocated between the start and end of that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1
            extends LongThread {

        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            // strideSize is a primitive and needs no clearing; only the arrays are released.
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2
            extends LongThread {

        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3
            extends LongThread {

        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4
            extends LongThread {

        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        int strideSize;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.strideSize = strideSize;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, strideSize);
            return AllocProfileSupport.getAllocatedBytes() - startBytes;
        }

        private void evbelix_check_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, int strideSize) {
            for (int i = 0; i < strideSize; i++) {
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
     * Lets the config try a given size: each call builds size fresh pairs, runs all four actors
     * over them in parallel, arbitrates and records every outcome, and adds allocation and timing
     * totals into results.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and allocation are sampled before the arrays are built, so both totals include
            // setup, the actor threads, and the arbiter and recording loops.
            long start = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];

            for (int i = 0; i < size; i++) {
                L1_L2__L2_S1__S2__S2_Test s = new L1_L2__L2_S1__S2__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            try {
                t1.join();
                // Each worker's allocation figure is added to results[0] as it is joined; an
                // interrupted join skips that thread's figure and its purge.
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // continue
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // continue
            }
            // Arbitration starts only after all four joins have been attempted, and every outcome
            // is arbitrated before any is recorded.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long end = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // results[0] ends up with the four per-thread figures plus the difference measured on
            // this thread across the whole call, and results[1] gets the elapsed nanoseconds. Both
            // use +=, so repeated calls accumulate; two calls taking 3 ms and 5 ms leave
            // results[1] 8,000,000 larger.
            results[0] += (endAlloc - startAlloc);
            results[1] += (end - start);
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        ResourceEstimator estimator = new TestResourceEstimator(counter);
        // How the estimator is used is up to adjustStrideCount; every runWith call records its
        // outcomes into the same counter the API check used.
        config.adjustStrideCount(estimator);
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // One pair per test slot: with strideSize 100 and strideCount 4 there are 400 pairs, which
        // each worker walks as four strides of 100.
        int totalLength = config.strideSize * config.strideCount;
        L1_L2__L2_S1__S2__S2_Test[] ss = new L1_L2__L2_S1__S2__S2_Test[totalLength];
        LLLLL_Result[] rs = new LLLLL_Result[totalLength];

        for (int i = 0; i < totalLength; i++) {
            ss[i] = new L1_L2__L2_S1__S2__S2_Test();
            rs[i] = new LLLLL_Result();
        }

        // The WorkerSync for four workers must be in place before any worker starts, since each
        // reads workerSync at the top of its first batch.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a stop request left over from earlier cannot be
        // copied into the first replacement WorkerSync.
        control.stopping = false;

        // A failure to bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // continue
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // Workers are inner classes that share this runner's config, control and workerSync; the
        // instance argument is null for all four.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }

        // With time 0 or less there is no sleep, and stopping is set right after the workers are
        // started.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Setting this only asks the workers to stop. They finish their current batches and return
        // through evbelix_ni_consume_final.
        control.stopping = true;
        // The method does not wait for the workers, so they may still be running when the list is
        // returned.
        return threads;
    }

    /**
     * Arbitrates and records the pairs in worker id's quarter without clearing them, since no
     * later batch reuses them. The bounds come from integer division of id * totalLength by 4, so
     * the four ranges tile the array with no gaps even when totalLength is not a multiple of 4:
     * for totalLength 10 they are [0,2), [2,5), [5,7) and [7,10).
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> model,
                                                 L1_L2__L2_S1__S2__S2_Test[] ss,
                                                 LLLLL_Result[] rs,
                                                 L1_L2__L2_S1__S2__S2_Test instance,
                                                 int totalLength,
                                                 int id) {
        int strideStart = id * totalLength / 4;
        int strideEnd = (id + 1) * totalLength / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            model.record(r, 1);
        }
    }

    /**
     * Uses the same quarter split as the final consume. After arbitration and recording, it nulls
     * the test object's x1 and x2 and the result's r1 to r5, so the next batch runs the actors on
     * reset pairs.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> model,
                                               L1_L2__L2_S1__S2__S2_Test[] ss,
                                               LLLLL_Result[] rs,
                                               L1_L2__L2_S1__S2__S2_Test instance,
                                               int totalLength,
                                               int id) {
        int strideStart = id * totalLength / 4;
        int strideEnd = (id + 1) * totalLength / 4;
        for (int i = strideStart; i < strideEnd; i++) {
            LLLLL_Result r = rs[i];
            L1_L2__L2_S1__S2__S2_Test s = ss[i];
            s.arbiter(r);
            // cleanup all the fields starting with x:
            s.x1 = null;
            s.x2 = null;
            // Recording comes before the r fields are cleared; clearing them first would record
            // the reset values instead of the outcome.
            model.record(r, 1);
            // cleanup all fields starting with r:
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * One of the four worker threads: it runs its actor over every pair in each batch, and it
     * consumes only the quarter of the pairs selected by the id 0 it passes.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test instance;

        public EvbelixThread_actor1(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S2__S2_Test instance) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.instance = instance;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                // Each worker binds to its own entry of localAffinityMap, index 0 to 3 by actor.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // main work cycle
            while (true) {
                // Read once per batch, so every checkpoint and the stop check in this batch use
                // the same WorkerSync even after another worker replaces the field.
                final WorkerSync sync = workerSync;

                // run the batch
                int v = 0;
                for (int i = 0; i < totalTests; i += strideSize) {
                    evbelix_stride_actor1(i, i + strideSize);
                    // Every worker adds 4 per stride, so after each stride all four pass the same
                    // value; with strideCount 3 they pass 4, 8 and 12.
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Check if we are ready to finish:
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, instance, totalTests, 0);
                    return cnt;
                }

                // Non-blocking consumption, re-init
                evbelix_consume_reinit(cnt, ss, rs, instance, totalTests, 0);

                // Only the worker that wins tryStartUpdate builds the next WorkerSync, copying
                // control.stopping into it; every worker then calls postUpdate on the old one.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Copies the arrays into locals, then calls actor1 with each pair's result over the
         * half-open range from to to.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            instance = null;
        }
    }

    /**
     * Same cycle as EvbelixThread_actor1 but calling actor2, with affinity entry 1 and quarter id
     * 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test instance;

        public EvbelixThread_actor2(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S2__S2_Test instance) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.instance = instance;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            // main work cycle
            while (true) {
                final WorkerSync sync = workerSync;

                // run the batch
                int v = 0;
                for (int i = 0; i < totalTests; i += strideSize) {
                    evbelix_stride_actor2(i, i + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Check if we are ready to finish:
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, instance, totalTests, 1);
                    return cnt;
                }

                // Non-blocking consumption, re-init
                evbelix_consume_reinit(cnt, ss, rs, instance, totalTests, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L2_S1__S2__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int evbelix_trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            instance = null;
        }
    }

    /**
     * Same cycle as EvbelixThread_actor1 but calling actor3, with affinity entry 2 and quarter id
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test instance;

        public EvbelixThread_actor3(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S2__S2_Test instance) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.instance = instance;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor3() {
            int totalTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            // main work cycle
            while (true) {
                final WorkerSync sync = workerSync;

                // run the batch
                int v = 0;
                for (int i = 0; i < totalTests; i += strideSize) {
                    evbelix_stride_actor3(i, i + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Check if we are ready to finish:
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, instance, totalTests, 2);
                    return cnt;
                }

                // Non-blocking consumption, re-init
                evbelix_consume_reinit(cnt, ss, rs, instance, totalTests, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 takes no result, so only the test objects are read in this loop.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            instance = null;
        }
    }

    /**
     * Same cycle as EvbelixThread_actor1 but calling actor4, with affinity entry 3 and quarter id
     * 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {
        L1_L2__L2_S1__S2__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L2_S1__S2__S2_Test instance;

        public EvbelixThread_actor4(L1_L2__L2_S1__S2__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L2_S1__S2__S2_Test instance) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.instance = instance;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor4() {
            int totalTests = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            // main work cycle
            while (true) {
                final WorkerSync sync = workerSync;

                // run the batch
                int v = 0;
                for (int i = 0; i < totalTests; i += strideSize) {
                    evbelix_stride_actor4(i, i + strideSize);
                    v += 4;
                    sync.awaitCheckpoint(v);
                }

                // Check if we are ready to finish:
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, instance, totalTests, 3);
                    return cnt;
                }

                // Non-blocking consumption, re-init
                evbelix_consume_reinit(cnt, ss, rs, instance, totalTests, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * As in actor3's stride, only the test objects are used because actor4 takes no result.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L2_S1__S2__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            instance = null;
        }
    }
}
