/*
 * Drives the L1_L2__L1_S2__S1_Test state with three worker threads, one per actor, and tallies the
 * arbiter's five-int results in counters. sanityCheck first runs a single state through all actors
 * so that exceptions surface, then hands a resource estimator to the config so it can tune the
 * stride count. internalRun allocates strideSize × strideCount state/result pairs, starts the
 * workers, sleeps for the configured time and raises the stop flag. Each worker runs its actor
 * over the shared arrays stride by stride, waiting at a shared WorkerSync after every stride. It
 * then arbitrates, records and resets its own third of the pairs before the next pass.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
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
 * Results are IIIII_Result; config and control come from the Runner base class and are read
 * throughout.
 */
public final class L1_L2__L1_S2__S1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * One worker per pass replaces this field; it is volatile so the other workers see the new
     * instance when they re-read it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        // The API check runs first, so an actor that throws fails the run before any resource
        // estimation starts.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************************************************************************************************/
    /*************************************** BEGIN SANITY CHECK (API) ************************************************/
    /*****************************************************************************************************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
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
         * Drops the references after the join so the checked state and result can be collected.
         */
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1_Test t;
        L1_L2__L1_S2__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1_Test t, L1_L2__L1_S2__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs each actor once, concurrently, on one state and one result, then applies the arbiter
     * and records that single outcome; any actor's throwable is rethrown to the caller.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1_Test t = new L1_L2__L1_S2__S1_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        t1.start();
        t2.start();
        t3.start();

        // Threads are joined in order, so a failure in t1 is rethrown before t2 and t3 are checked
        // or purged, and nothing is recorded.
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
        // The arbiter runs only after all three joins, so it reads x1 and x2 after every actor's
        // writes.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /*****************************************************************************************************************/
    /******************************************** END SANITY CHECK (API) *********************************************/
    /*****************************************************************************************************************/

    /*****************************************************************************************************************/
    /**************************************** BEGIN SANITY CHECK (RESOURCE) ******************************************/
    /*****************************************************************************************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Whole arrays are walked; size is the number of pairs to run and equals the estimator's
         * cnt.
         */
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The returned value is the change in allocated bytes across the loop alone, which
            // runWith adds into bytes[0].
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * Runs actor1 on every pair in order, with no stride barrier, unlike the timed workers.
         */
        private void evbelix_check_actor1(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

        private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long after = AllocProfileSupport.getAllocatedBytes();
            return after - before;
        }

        /**
         * actor3 takes no result, so only the state array is indexed.
         */
        private void evbelix_check_actor3(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount; its outcomes go into the same counter that the API check
     * records into.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to bytes[0] (allocated bytes) and bytes[1] (elapsed nanoseconds) rather than
         * setting them, so several calls sum; bytes must have at least two elements.
         */
        @Override
        public void runWith(int cnt, long[] bytes) {
            // Time and allocation are sampled before the arrays are built, so building them counts
            // toward both totals.
            long time = System.nanoTime();
            long startMem = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[cnt];
            IIIII_Result[] rs = new IIIII_Result[cnt];
            for (int i = 0; i < cnt; i++) {
                L1_L2__L1_S2__S1_Test s = new L1_L2__L1_S2__S1_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All three actors run over the same cnt pairs at once, each over the whole range.
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, cnt);
            actor1.start();
            actor2.start();
            actor3.start();

            // If a join is interrupted, that actor's bytes are not added and its arrays are not
            // purged, but the method carries on.
            try {
                actor1.join();
                // The actor thread's own delta is added here, and the same allocation is counted
                // again within the whole-run delta below.
                bytes[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                actor2.join();
                bytes[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            try {
                actor3.join();
                bytes[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // Do nothing
            }

            // Arbitration follows all the joins, so each arbiter call reads its state's final x1
            // and x2.
            for (int i = 0; i < cnt; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.arbiter(r);
            }

            for (int i = 0; i < cnt; i++) {
                counter.record(rs[i], 1);
            }
            long endTime = System.nanoTime();
            long endMem = AllocProfileSupport.getAllocatedBytes();
            // bytes[0] therefore holds the per-actor deltas plus the whole-run delta; bytes[1]
            // holds the wall time from before allocation to after recording.
            bytes[0] += (endMem - startMem);
            bytes[1] += (endTime - time);
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        // Lets the config resize its stride count from the estimator's measurements, recording
        // outcomes into this counter.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*****************************************************************************************************************/
    /***************************************** END SANITY CHECK (RESOURCE) *******************************************/
    /*****************************************************************************************************************/

    /*****************************************************************************************************************/
    /*********************************************** BEGIN TEST CLASS ************************************************/
    /*****************************************************************************************************************/

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // For example, strideSize 100 and strideCount 4 give 400 state/result pairs, shared by all
        // three workers.
        final int totalSize = config.strideSize * config.strideCount;
        L1_L2__L1_S2__S1_Test[] ss = new L1_L2__L1_S2__S1_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        for (int i = 0; i < totalSize; i++) {
            ss[i] = new L1_L2__L1_S2__S1_Test();
            rs[i] = new IIIII_Result();
        }

        // Create the worker sync shared by all actors.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start; workers read it only when building the next
        // WorkerSync.
        control.stopping = false;

        // Pins the calling thread when configured; a binding failure is ignored and the run
        // proceeds unpinned.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Each worker gets the same two arrays; the null leaves its test field unset.
        final ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // With time zero or negative there is no sleep, yet workers still run at least two full
        // passes, because the first WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only through the next WorkerSync they build, so at the earliest they
        // stop after the current pass and one more.
        control.stopping = true;
        // The threads are returned while they may still be running; each one's counter is the
        // result of its internalRun.
        return threads;
    }

    /**
     * Used on the last pass: worker threadNum arbitrates and records only its own third, leaving
     * the values in place because no pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test s, int totalSize, int threadNum) {
        // For example, totalSize 10 gives ranges [0,3), [3,6) and [6,10) for threads 0, 1 and 2,
        // so every index is covered once even when totalSize is not a multiple of 3.
        for (int i = (threadNum * totalSize) / 3; i < ((threadNum + 1) * totalSize) / 3; i++) {
            IIIII_Result r = rs[i];
            L1_L2__L1_S2__S1_Test s2 = ss[i];
            s2.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same three-way split as the final consume; after recording, it zeroes the state
     * fields and the five result slots so the next pass starts from initial values.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test s, int totalSize, int threadNum) {
        for (int i = (threadNum * totalSize) / 3; i < ((threadNum + 1) * totalSize) / 3; i++) {
            IIIII_Result r = rs[i];
            L1_L2__L1_S2__S1_Test s2 = ss[i];
            s2.arbiter(r);
            // The reset must follow the arbiter call, or the arbiter would read zeros instead of
            // the pass's final values.
            s2.x1 = 0;
            s2.x2 = 0;
            counter.record(r, 1);
            // Record happens before these resets, so the counter gets the outcome rather than
            // zeros.
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }

    /**
     * Non-static inner class, so it reads config, control and workerSync from the enclosing
     * runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * One pass runs every stride of the arrays; arbitration and reset run only after waiting
         * at the pass's final checkpoint.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> counter = new Counter<>();
            // Binds this worker to affinity map entry 0; the other two workers use entries 1 and
            // 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per pass, so every checkpoint and the stop test in this pass use the
                // same WorkerSync even if another worker replaces the field.
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor1(i, i + stride);
                    // The target grows by 3 per stride, matching the 3 workers the WorkerSync was
                    // built for; with strideCount 4 the targets are 3, 6, 9 and 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop flag belongs to the sync used for this pass and was fixed when that
                // sync was built.
                if (sync.stopping) {
                    // Thread number 0 selects the first third of the pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                // Only the worker for which tryStartUpdate returns true builds the replacement,
                // carrying the current control.stopping; every worker then calls postUpdate on the
                // old sync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop as the actor1 worker, but it runs actor2, binds to affinity entry 1 and consumes
     * the middle third.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same loop again, running actor3, binding to affinity entry 2 and consuming the last third.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            WorkerSync sync;
            Counter<IIIII_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                sync = workerSync;
                int checkpoint = 0;
                for (int i = 0; i < size; i += stride) {
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * actor3 needs no result, so only the state array is walked.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S2__S1_Test s = ss[i];
                s.actor3();
            }
        }

        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /*****************************************************************************************************************/
    /************************************************ END TEST CLASS *************************************************/
    /*****************************************************************************************************************/
}
