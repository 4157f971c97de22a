/*
 * Drives a three-actor concurrency test over S1_L2__S1_L2__S2_Test objects, each paired with an
 * LLLL_Result holder. sanityCheck first runs one instance through all three actors and the
 * arbiter, then lets the config size its strides through a resource estimator. internalRun fills
 * strideLimit pairs and starts three CounterThreads that each walk every stride in step through a
 * shared WorkerSync. It then sleeps for the configured time and raises the stop flag. After each
 * round, each thread arbitrates and records its own third of the results, and between rounds it
 * also nulls out state so the same objects are reused.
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

public final class S1_L2__S1_L2__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Swapped between rounds by whichever worker wins tryStartUpdate; volatile so a worker reading
     * it at the top of a round sees the newest instance.
     */
    volatile WorkerSync workerSync;

    /**
     * Fixture-infra: constructor
     *
     * @param config test configuration
     */
    public S1_L2__S1_L2__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Fixture-infra: sanity checks
     *
     * @param counter counter to record the failures in
     * @throws Throwable if anything goes wrong
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // Order matters: if the API check throws, the resource estimator never runs.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * API-check worker that calls actor1 once on the shared test instance and result; purge drops
     * the references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2__S1_L2__S2_Test t;
        S1_L2__S1_L2__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor1(S1_L2__S1_L2__S2_Test t, S1_L2__S1_L2__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1_L2__S1_L2__S2_Test t;
        S1_L2__S1_L2__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor2(S1_L2__S1_L2__S2_Test t, S1_L2__S1_L2__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2(result);
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    /**
     * actor3 takes no result, so this worker passes none to it; result is kept only until purge.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1_L2__S1_L2__S2_Test t;
        S1_L2__S1_L2__S2_Test test;
        LLLL_Result result;

        public EvbelixThread_APICheck_actor3(S1_L2__S1_L2__S2_Test t, S1_L2__S1_L2__S2_Test test, LLLL_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            t = null;
            test = null;
            result = null;
        }
    }

    /**
     * Fixture-infra: API sanity checks
     *
     * @param counter counter to record the failures in
     * @throws Throwable if anything goes wrong
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // One fresh instance and one result are shared by all three actors, so the arbiter sees
        // the combined effect of a single run.
        S1_L2__S1_L2__S2_Test test = new S1_L2__S1_L2__S2_Test();
        LLLL_Result result = new LLLL_Result();
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, test, result);
        t1.start();
        t2.start();
        t3.start();
        // Joins go in start order; the first actor that threw has its throwable rethrown, which
        // skips the later joins, the arbiter and the record.
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        // The arbiter runs only after all three joins, so it reads state after every actor has
        // finished; the single result is then recorded with count 1.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Resource-check worker: calls actor1 on each of the size pairs and returns the byte delta
     * AllocProfileSupport reports around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The two readings bracket only the actor calls; for example, readings of 1000 and
            // 1480 give 480.
            long before = (AllocProfileSupport.getAllocatedBytes());
            evbelix_check_actor1(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes()) - before;
        }

        private void evbelix_check_actor1(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = (AllocProfileSupport.getAllocatedBytes());
            evbelix_check_actor2(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes()) - before;
        }

        private void evbelix_check_actor2(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Only the test objects are walked, since actor3 takes no result; rs is held only to be
     * cleared by purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = (AllocProfileSupport.getAllocatedBytes());
            evbelix_check_actor3(ss, rs, size);
            return (AllocProfileSupport.getAllocatedBytes()) - before;
        }

        private void evbelix_check_actor3(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Lets the config try a stride size: runWith builds size fresh pairs, runs all three actors
     * over them in parallel, arbitrates and records each pair, and adds the cost into deopts.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] deopts) {
            // Both baselines are taken before the arrays are built, so allocating and filling them
            // is counted in the totals.
            long t_start = System.nanoTime();
            long t_baseline = (AllocProfileSupport.getAllocatedBytes());
            S1_L2__S1_L2__S2_Test[] ss = new S1_L2__S1_L2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int c = 0; c < size; c++) {
                S1_L2__S1_L2__S2_Test s = new S1_L2__S1_L2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            // An interrupt while joining skips that thread's result and purge, but the next join
            // still runs.
            try {
                t1.join();
                // deopts[0] gathers allocated bytes, first each worker's own delta and then the
                // overall delta below; deopts[1] gathers elapsed nanoseconds.
                deopts[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                t2.join();
                deopts[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            try {
                t3.join();
                deopts[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // Ignored
            }
            // Arbitration starts only after all joins, and then every result is recorded once;
            // both loops cover all size entries.
            for (int c = 0; c < size; c++) {
                LLLL_Result r = rs[c];
                S1_L2__S1_L2__S2_Test s = ss[c];
                s.arbiter(r);
            }
            for (int c = 0; c < size; c++) {
                LLLL_Result r = rs[c];
                counter.record(r, 1);
            }
            long t_end = System.nanoTime();
            long t_after = (AllocProfileSupport.getAllocatedBytes());
            deopts[0] += (t_after - t_baseline);
            deopts[1] += (t_end - t_start);
        }
    }

    /**
     * Fixture-infra: resource check: baseline calibration
     *
     * @param counter counter to record the failures in
     * @throws Throwable if anything goes wrong
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // adjustStrideCount is handed the estimator, whose runWith adds allocation and time costs
        // into the deopts array it is given.
        this.config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Each worker walks all strideLimit pairs in every round; for example, strideSize 256 and
        // strideCount 4 give 1024 pairs.
        int strideLimit = this.config.strideSize * this.config.strideCount;
        S1_L2__S1_L2__S2_Test[] ss = new S1_L2__S1_L2__S2_Test[strideLimit];
        LLLL_Result[] rs = new LLLL_Result[strideLimit];
        for (int c = 0; c < strideLimit; c++) {
            S1_L2__S1_L2__S2_Test s = new S1_L2__S1_L2__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[c] = s;
            rs[c] = r;
        }
        // Built for 3 parties, matching the three threads started below, with false passed for its
        // stop flag.
        workerSync = new WorkerSync(false, 3, this.config.spinLoopStyle);
        // Reset before the threads start; workers copy control.stopping into each new WorkerSync,
        // so a leftover true would end the run early.
        this.control.stopping = false;
        // Launching actor threads 
        if (this.config.localAffinity) {
            try {
                // A failed bind is ignored and the threads start unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Do nothing
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(3);
        // All three workers share the same arrays and split only the consume work, by tid.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread t : threads) {
            t.start();
        }
        // Wait for specified time
        if (this.config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.config.time);
            }catch (InterruptedException e) {
                // Postpone the interruption
            }
        }
        // The threads are returned still running; each stops once a round's WorkerSync reports
        // stopping, which can only happen for one created after this flag was set.
        this.control.stopping = true;
        return threads;
    }

    /**
     * Final pass for worker tid: arbitrates and records its share without clearing anything. The
     * split uses integer division, so strideLimit 10 gives tid 0 indices 0-2, tid 1 indices 3-5
     * and tid 2 indices 6-9, and every index is handled exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2_Test t, int strideLimit, int tid) {
        int start = (tid * strideLimit) / 3;
        int end = ((tid + 1) * strideLimit) / 3;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            S1_L2__S1_L2__S2_Test s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same split as evbelix_ni_consume_final, but after recording it nulls the test
     * fields and the result fields so the next round starts from nulls.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2_Test t, int strideLimit, int tid) {
        int start = (tid * strideLimit) / 3;
        int end = ((tid + 1) * strideLimit) / 3;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            S1_L2__S1_L2__S2_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            // Clearing comes after record, so the recorded outcome is the arbitrated one.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }

    /**
     * Measurement worker for actor1; as an inner class it reads the runner's config, control and
     * workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2_Test t;

        public EvbelixThread_actor1(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2_Test t) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            // Binds to the first entry of localAffinityMap; the other two workers use entries 1
            // and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            boolean active = true;
            // Each round reads workerSync once, runs every stride, and after each stride awaits
            // checkpoint 3, 6, 9 and so on, three per stride to match the three workers sharing
            // the sync.
            while (active) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideLimit; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop decision comes from this round's sync, the same object all three
                // workers used, so they agree on whether this round was the last.
                active = !sync.stopping;
                if (!active) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 0);
                } else {
                    // Consumes and resets only this worker's third (tid 0); the other workers
                    // handle theirs.
                    evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 0);
                    // Only a caller for which tryStartUpdate returns true installs the next
                    // WorkerSync, which carries the current control.stopping; every caller then
                    // runs postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Runs actor1 over the pairs from start inclusive to end exclusive, copying the array
         * fields to locals first.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor1(r);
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
     * Measurement worker for actor2, with the same round logic as actor1 but affinity entry 1 and
     * consume share tid 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2_Test t;

        public EvbelixThread_actor2(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2_Test t) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            boolean active = true;
            while (active) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideLimit; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                active = !sync.stopping;
                if (!active) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 1);
                } else {
                    // Consumes and resets only the middle third (tid 1).
                    evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 1);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int start, int end) {
            S1_L2__S1_L2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Measurement worker for actor3, with affinity entry 2 and consume share tid 2, which also
     * takes any leftover index from the integer split.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        S1_L2__S1_L2__S2_Test[] ss;
        LLLL_Result[] rs;
        S1_L2__S1_L2__S2_Test t;

        public EvbelixThread_actor3(S1_L2__S1_L2__S2_Test[] ss, LLLL_Result[] rs, S1_L2__S1_L2__S2_Test t) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.t = t;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int strideLimit = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<LLLL_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            boolean active = true;
            while (active) {
                WorkerSync sync = workerSync;
                int checkpoint = 0;
                for (int c = 0; c < strideLimit; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }
                active = !sync.stopping;
                if (!active) {
                    evbelix_ni_consume_final(counter, ss, rs, null, strideLimit, 2);
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, strideLimit, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    sync.postUpdate();
                }
            }
            return counter;
        }

        /**
         * actor3 takes no result, so only the test array is read.
         */
        private void evbelix_stride_actor3(int start, int end) {
            S1_L2__S1_L2__S2_Test[] ss = this.ss;
            for (int c = start; c < end; c++) {
                S1_L2__S1_L2__S2_Test s = ss[c];
                s.actor3();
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
