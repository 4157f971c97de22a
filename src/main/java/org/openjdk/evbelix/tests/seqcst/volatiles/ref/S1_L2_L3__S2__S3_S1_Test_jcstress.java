/*
 * Runs the test above on three worker threads, one per actor, over arrays of test and result
 * objects that are allocated once and reused round after round. Each worker runs its actor over
 * the array one stride at a time and meets the others at a shared WorkerSync after every stride.
 * Each then runs the arbiter on its own third of the indices and records the outcomes, and resets
 * those objects for the next round. Before the timed run, sanityCheck runs one API pass and a
 * resource estimate. internalRun starts the workers, sleeps for the configured time and then
 * raises control.stopping, which the workers see when they build the next WorkerSync.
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

public final class S1_L2_L3__S2__S3_S1_Test_jcstress extends Runner<LLLLL_Result> {
    /**
     * Each round replaces this barrier, and the workers read it at the start of every round, so it
     * is volatile to make the new instance visible to all three.
     */
    volatile WorkerSync workerSync;

    public S1_L2_L3__S2__S3_S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs first, so a failing actor or arbiter surfaces before the resource estimate
     * runs.
     */
    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * This thread and the two after it run one actor once on a shared instance; purge drops their
     * references once the join is done.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, LLLLL_Result r) {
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
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, LLLLL_Result r) {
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
        S1_L2_L3__S2__S3_S1_Test t;
        S1_L2_L3__S2__S3_S1_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(S1_L2_L3__S2__S3_S1_Test t, S1_L2_L3__S2__S3_S1_Test s, LLLLL_Result r) {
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
     * All three actors run at the same time on the same instance t and result r. Each thread is
     * joined in turn, and the first throwable found is rethrown. The arbiter runs only after all
     * three joins, and one outcome is recorded.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        S1_L2_L3__S2__S3_S1_Test t = new S1_L2_L3__S2__S3_S1_Test();
        LLLLL_Result r = new LLLLL_Result();
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, t, r);
        a1.start();
        a2.start();
        a3.start();
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * This thread and the two after it run their actor over every index and return the bytes
     * allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor1(S1_L2_L3__S2__S3_S1_Test[] s, LLLLL_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor1(r[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor2(S1_L2_L3__S2__S3_S1_Test[] s, LLLLL_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void evbelix_check_actor3(S1_L2_L3__S2__S3_S1_Test[] s, LLLLL_Result[] r, int size) {
            for (int i = 0; i < size; i++) {
                s[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Feeds a trial of a given size through the same actor, arbiter and record steps as the timed
     * run, for sizing.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * The res array accumulates rather than being overwritten: res[0] gains the bytes
         * allocated by each actor thread plus this thread's own allocation, and res[1] gains the
         * elapsed nanoseconds of the whole trial.
         */
        @Override
        public void runWith(int size, long[] res) {
            long startCpu = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            S1_L2_L3__S2__S3_S1_Test[] ss = new S1_L2_L3__S2__S3_S1_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int i = 0; i < size; i++) {
                S1_L2_L3__S2__S3_S1_Test t = new S1_L2_L3__S2__S3_S1_Test();
                LLLLL_Result r = new LLLLL_Result();
                rs[i] = r;
                ss[i] = t;
            }
            LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            actor1.start();
            actor2.start();
            actor3.start();
            // If a join is interrupted, that actor's bytes are not added and the thread is not
            // purged, but the method carries on.
            try {
                actor1.join();
                res[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {}
            try {
                actor2.join();
                res[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {}
            try {
                actor3.join();
                res[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {}
            // The arbiter runs on every index only after all actor joins, and recording is a
            // separate pass after it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long stopCpu = System.nanoTime();
            long stopAlloc = AllocProfileSupport.getAllocatedBytes();
            res[0] += stopAlloc - startAlloc;
            res[1] += stopCpu - startCpu;
        }
    }

    /**
     * Gives the config an estimator whose runWith measures a trial; internalRun later reads the
     * config's strideSize and strideCount.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        TestResourceEstimator est = new TestResourceEstimator(counter);
        config.adjustStrideCount(est);
    }

    /**
     * Example: strideSize 100 and strideCount 5 give 500 test and result pairs, all created before
     * any worker starts.
     */
    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        int totalWork = config.strideSize * config.strideCount;
        S1_L2_L3__S2__S3_S1_Test[] ss = new S1_L2_L3__S2__S3_S1_Test[totalWork];
        LLLLL_Result[] rs = new LLLLL_Result[totalWork];
        for (int i = 0; i < totalWork; i++) {
            ss[i] = new S1_L2_L3__S2__S3_S1_Test();
            rs[i] = new LLLLL_Result();
        }
        // The first barrier is built with stopping false for the three workers, so at least one
        // round ends with reinitialising.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;
        // If binding fails, the exception is swallowed and the run goes ahead unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {}
        }
        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(3);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        for (CounterThread<LLLLL_Result> t : threads) {
            t.start();
        }
        // If time is 0 or less, stopping is raised at once. Round one still runs with the initial
        // non-stopping barrier, and the barrier for round two carries stopping true, so the
        // workers end after two rounds.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {}
        }
        // The workers read this flag only when one of them builds the next WorkerSync, so they end
        // after the round that follows that build.
        control.stopping = true;
        return threads;
    }

    /**
     * Worker threadNum handles indices from threadNum*totalCount/3 up to
     * (threadNum+1)*totalCount/3. For totalCount 10, the ranges are 0 to 3, 3 to 6 and 6 to 10, so
     * every index is covered once even when the count is not a multiple of 3.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2__S3_S1_Test test, int totalCount, int threadNum) {
        int startIdx = (threadNum + 0) * totalCount / 3;
        int stopIdx = (threadNum + 1) * totalCount / 3;
        for (int i = startIdx; i < stopIdx; i++) {
            LLLLL_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same index split as evbelix_ni_consume_final, but it also returns each object to its
     * initial all-null state for the next round.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2__S3_S1_Test test, int totalCount, int threadNum) {
        int startIdx = (threadNum + 0) * totalCount / 3;
        int stopIdx = (threadNum + 1) * totalCount / 3;
        for (int i = startIdx; i < stopIdx; i++) {
            LLLLL_Result r = rs[i];
            S1_L2_L3__S2__S3_S1_Test s = ss[i];
            s.arbiter(r);
            // The next round reuses this object, and actor1 reads x2 and x3, so they must start
            // null again, or the null outcomes could not occur.
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            counter.record(r, 1);
            // The results are cleared only after record, so the counted outcome holds this round's
            // values.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }

    /**
     * This is an inner, non-static class because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor1(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 uses the first entry of the affinity map, and actor2 and actor3 use
                // entries 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            while (true) {
                // The barrier is read once per round, so every stride and the stop check in that
                // round use the same instance, even after another worker replaces the field.
                WorkerSync checkpoint = workerSync;
                int checkCount = 0;
                int newCheck;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    int strideLo = strideIdx;
                    int strideHi = strideIdx + strideSize;
                    evbelix_stride_actor1(strideLo, strideHi);
                    // The target rises by 3 per stride, one for each of the three workers given to
                    // WorkerSync. With strideSize 4 and strideCount 3, the strides are 0 to 4, 4
                    // to 8 and 8 to 12, and the targets are 3, 6 and 9.
                    newCheck = checkCount + 3;
                    checkpoint.awaitCheckpoint(newCheck);
                    checkCount = newCheck;
                }
                // On the final round, the outcomes are recorded without reset, and the worker
                // leaves the loop.
                if (checkpoint.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 0);
                    break;
                } else {
                    // Only the worker that wins tryStartUpdate builds the next barrier, and it
                    // copies the current control.stopping into it. All three then call postUpdate
                    // before starting the next round.
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 0);
                    if (checkpoint.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    checkpoint.postUpdate();
                }
            }
            return counter;
        }

        /**
         * Only indices lo up to hi are touched, so the other workers can be working on the same
         * stride's objects at the same time.
         */
        private void evbelix_stride_actor1(int lo, int hi) {
            S1_L2_L3__S2__S3_S1_Test[] s = ss;
            LLLLL_Result[] r = rs;
            for (int i = lo; i < hi; i++) {
                S1_L2_L3__S2__S3_S1_Test t = s[i];
                LLLLL_Result res = r[i];
                int trap = res.evbelix_trap;
                t.actor1(res);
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
     * This is the same loop as actor1, but it runs actor2, binds to affinity entry 1 and consumes
     * the middle third of the indices.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor2(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLLL_Result> evbelix_iteration_actor2() {
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync checkpoint = workerSync;
                int checkCount = 0;
                int newCheck;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    int strideLo = strideIdx;
                    int strideHi = strideIdx + strideSize;
                    evbelix_stride_actor2(strideLo, strideHi);
                    newCheck = checkCount + 3;
                    checkpoint.awaitCheckpoint(newCheck);
                    checkCount = newCheck;
                }
                if (checkpoint.stopping) {
                    // Slice 1 covers totalCount/3 up to 2*totalCount/3.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 1);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 1);
                    if (checkpoint.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    checkpoint.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor2(int lo, int hi) {
            S1_L2_L3__S2__S3_S1_Test[] s = ss;
            LLLLL_Result[] r = rs;
            for (int i = lo; i < hi; i++) {
                s[i].actor2();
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
     * This is the same loop as actor1, but it runs actor3, binds to affinity entry 2 and consumes
     * the last third, which also takes any remainder.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {
        S1_L2_L3__S2__S3_S1_Test[] ss;
        LLLLL_Result[] rs;
        S1_L2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor3(S1_L2_L3__S2__S3_S1_Test[] ss, LLLLL_Result[] rs, S1_L2_L3__S2__S3_S1_Test test) {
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
            int totalCount = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<LLLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync checkpoint = workerSync;
                int checkCount = 0;
                int newCheck;
                for (int strideIdx = 0; strideIdx < totalCount; strideIdx += strideSize) {
                    int strideLo = strideIdx;
                    int strideHi = strideIdx + strideSize;
                    evbelix_stride_actor3(strideLo, strideHi);
                    newCheck = checkCount + 3;
                    checkpoint.awaitCheckpoint(newCheck);
                    checkCount = newCheck;
                }
                if (checkpoint.stopping) {
                    // Slice 2 ends at totalCount itself, so the last indices are never skipped.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalCount, 2);
                    break;
                } else {
                    evbelix_consume_reinit(counter, ss, rs, null, totalCount, 2);
                    if (checkpoint.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                    }
                    checkpoint.postUpdate();
                }
            }
            return counter;
        }

        private void evbelix_stride_actor3(int lo, int hi) {
            S1_L2_L3__S2__S3_S1_Test[] s = ss;
            LLLLL_Result[] r = rs;
            for (int i = lo; i < hi; i++) {
                s[i].actor3();
            }
        }

        /**
         * Dropping the arrays lets them be collected once the runner no longer holds this thread's
         * work.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }
}
