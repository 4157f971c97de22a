/*
 * Runs the test above in two phases. sanityCheck first runs each actor once on a single instance
 * and records the arbiter's result, then lets config.adjustStrideCount size the run through an
 * estimator that times and measures allocation of a trial batch. internalRun builds
 * strideSize*strideCount instances and result holders and starts three worker threads, one per
 * actor. Each worker sweeps the whole array stride by stride, meeting the others at WorkerSync
 * checkpoints. After each sweep, each worker judges and clears its own third of the array. The
 * loop ends once a WorkerSync created after control.stopping became true is finished.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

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

public final class S1__S1_S2_L3__S2_S3_Test_jcstress extends Runner<IIII_Result> {

    /**
     * All three workers read this at the start of each round. The worker that wins tryStartUpdate
     * replaces it, and volatile makes the new object visible to the others on their next read.
     */
    volatile WorkerSync workerSync;

    public S1__S1_S2_L3__S2_S3_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<IIII_Result> counter) throws Throwable {
        // The API check runs before the resource estimate, so an actor that throws fails the run
        // before any sizing work is done.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        S1__S1_S2_L3__S2_S3_Test spare;
        S1__S1_S2_L3__S2_S3_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1_S2_L3__S2_S3_Test spare, S1__S1_S2_L3__S2_S3_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.spare = spare; this.test = test; this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor1();
        }

        @Override
        public void purge() {
            spare = null; test = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        S1__S1_S2_L3__S2_S3_Test spare;
        S1__S1_S2_L3__S2_S3_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1_S2_L3__S2_S3_Test spare, S1__S1_S2_L3__S2_S3_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.spare = spare; this.test = test; this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor2(r);
        }

        @Override
        public void purge() {
            spare = null; test = null; r = null;
        }
    }
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        S1__S1_S2_L3__S2_S3_Test spare;
        S1__S1_S2_L3__S2_S3_Test test;
        IIII_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1_S2_L3__S2_S3_Test spare, S1__S1_S2_L3__S2_S3_Test test, IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.spare = spare; this.test = test; this.r = r;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            spare = null; test = null; r = null;
        }
    }
    /**
     * Starts all three actors on one shared instance. It calls the arbiter only after every thread
     * has been joined, so the arbiter sees the final field values, and it records exactly one
     * result.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> counter) throws Throwable {
        S1__S1_S2_L3__S2_S3_Test test = new S1__S1_S2_L3__S2_S3_Test();
        IIII_Result r = new IIII_Result();

        VoidThread ct1 = new EvbelixThread_APICheck_actor1(null, test, r);
        VoidThread ct2 = new EvbelixThread_APICheck_actor2(null, test, r);
        VoidThread ct3 = new EvbelixThread_APICheck_actor3(null, test, r);

        ct1.start();
        ct2.start();
        ct3.start();

        // The threads are joined in order, so a throwable captured in ct1 is rethrown before ct2
        // or ct3 is checked.
        ct1.join(); if (ct1.throwable() != null) throw ct1.throwable();
        ct1.purge();

        ct2.join(); if (ct2.throwable() != null) throw ct2.throwable();
        ct2.purge();

        ct3.join(); if (ct3.throwable() != null) throw ct3.throwable();
        ct3.purge();

        test.arbiter(r);
        counter.record(r, 1);

    }
    /**
     * Runs actor1 over every instance in the batch and returns the difference between two
     * allocated-bytes readings taken around the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss; this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startObs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endObs = AllocProfileSupport.getAllocatedBytes();
            return endObs - startObs;
        }

        private void evbelix_check_actor1(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss; this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startObs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endObs = AllocProfileSupport.getAllocatedBytes();
            return endObs - startObs;
        }

        private void evbelix_check_actor2(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss; this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startObs = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endObs = AllocProfileSupport.getAllocatedBytes();
            return endObs - startObs;
        }

        private void evbelix_check_actor3(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null;
        }
    }
    /**
     * Lets config.adjustStrideCount try a given batch size. runWith adds the bytes observed to
     * results[0] and the elapsed nanoseconds to results[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<IIII_Result> counter;

        public TestResourceEstimator(Counter<IIII_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            // Both readings are taken before the arrays are allocated, so the cost of building the
            // batch counts toward the totals.
            long startObs = AllocProfileSupport.getAllocatedBytes();

            S1__S1_S2_L3__S2_S3_Test[] ss = new S1__S1_S2_L3__S2_S3_Test[size];
            IIII_Result[] rs = new IIII_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1_S2_L3__S2_S3_Test s = new S1__S1_S2_L3__S2_S3_Test();
                rs[i] = new IIII_Result();
                ss[i] = s;
            }

            LongThread ct1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread ct2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread ct3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            ct1.start();
            ct2.start();
            ct3.start();

            // Each join has its own guard. If one join is interrupted, that thread's result and
            // purge are skipped, but the other threads are still collected.
            try {
                ct1.join();
                // results[0] is built from each thread's own allocation count, and the whole-run
                // delta is added to it at the end.
                results[0] += ct1.result();
                ct1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                ct2.join();
                results[0] += ct2.result();
                ct2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                ct3.join();
                results[0] += ct3.result();
                ct3.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // The arbiters run only after all three joins have been tried, so they read the fields
            // once the actor threads have ended.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                // Recording happens in a separate pass after every arbiter has filled its result.
                counter.record(rs[c], 1);
            }

            long endTime = System.nanoTime();
            long endObs = AllocProfileSupport.getAllocatedBytes();
            results[0] += (endObs - startObs);
            results[1] += (endTime - startTime);
        }
    }
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIII_Result>> internalRun() {
        // For example, a strideSize of 100 and a strideCount of 4 give 400 test instances and 400
        // result holders.
        final int testSize = config.strideSize * config.strideCount;
        final S1__S1_S2_L3__S2_S3_Test[] tests = new S1__S1_S2_L3__S2_S3_Test[testSize];
        final IIII_Result[]    results     = new IIII_Result[testSize];
        for (int c = 0; c < testSize; c++) {
            tests[c] = new S1__S1_S2_L3__S2_S3_Test();
            results[c] = new IIII_Result();
        }

        // The first sync is created with stopping false and a party count of 3, one per worker.
        // Every worker therefore completes at least one full sweep, even when config.time is zero.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);

        // Workers never read this flag directly. It reaches them only through the stopping value
        // passed into the next WorkerSync.
        control.stopping = false;

        if (config.localAffinity) {
            try {
                // A failure to bind affinity is ignored, and the run goes on unbound.
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }

        // The workers are returned still running. The caller collects their counters after this
        // method sets the stop flag.
        ArrayList<CounterThread<IIII_Result>> list = new ArrayList<>(3);

        list.add(new EvbelixThread_actor1(tests, results, null));
        list.add(new EvbelixThread_actor2(tests, results, null));
        list.add(new EvbelixThread_actor3(tests, results, null));
        for (CounterThread<IIII_Result> ct: list) {
            ct.start();
        }
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e){
                // pass
            }
        }

        // Set only after the sleep. Any WorkerSync created from here on carries stopping true, so
        // the workers exit after the round that uses it.
        control.stopping = true;

        return list;
    }

    /**
     * An inner class, not a static one, so it can read the runner's config, control and workerSync
     * fields.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        S1__S1_S2_L3__S2_S3_Test test;

        public EvbelixThread_actor1(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, S1__S1_S2_L3__S2_S3_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }
        /**
         * Each round snapshots workerSync, runs every stride, and then either does the final
         * consume and exits or reinitialises its slice and helps install the next sync.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Worker 0 takes the first entry of the affinity map. The other two workers take
                // entries 1 and 2.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync currentSync = workerSync;

                int count = 0;
                // With a totalSize of 400 and a strideSize of 100, this runs four strides and
                // passes targets of 3, 6, 9 and 12. Each target grows by 3, the party count given
                // to WorkerSync.
                for (int newPos = 0; newPos < totalSize; newPos += strideSize) {
                    evbelix_stride_actor1(newPos, newPos + strideSize);
                    count += 3;
                    currentSync.awaitCheckpoint(count);
                }

                // The stopping value was fixed when this sync was created, so all three workers
                // reach the same decision for this round.
                if (currentSync.stopping) {
                    // On the last round the slice is judged and counted, but nothing is cleared,
                    // because the instances will not be reused.
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 0);
                    break;
                }

                // This worker handles only its own third of the array. The other two workers
                // handle the rest, so together they cover every index once.
                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 0);

                // Only the worker that gets true creates the next sync. Every worker, winner or
                // not, then calls postUpdate on the old one.
                boolean done = currentSync.tryStartUpdate();

                if (done) {
                    // The new sync copies control.stopping at this moment, so a stop request takes
                    // effect at the end of the following round.
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                currentSync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor1(int from, int to) {
            final S1__S1_S2_L3__S2_S3_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        S1__S1_S2_L3__S2_S3_Test test;

        public EvbelixThread_actor2(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, S1__S1_S2_L3__S2_S3_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }
        /**
         * Same round structure as actor1. It uses slice index 1 and affinity map entry 1, and
         * passes each instance's own result holder to actor2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync currentSync = workerSync;

                int count = 0;
                for (int newPos = 0; newPos < totalSize; newPos += strideSize) {
                    // Every worker uses the same stride boundaries and checkpoint targets, so the
                    // checkpoints line up across all three threads.
                    evbelix_stride_actor2(newPos, newPos + strideSize);
                    count += 3;
                    currentSync.awaitCheckpoint(count);
                }

                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 1);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 1);

                boolean done = currentSync.tryStartUpdate();

                if (done) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                currentSync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            final S1__S1_S2_L3__S2_S3_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                S1__S1_S2_L3__S2_S3_Test s = ss[c];
                IIII_Result r = rs[c];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {

        S1__S1_S2_L3__S2_S3_Test[] ss;
        IIII_Result[] rs;
        S1__S1_S2_L3__S2_S3_Test test;

        public EvbelixThread_actor3(S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs, S1__S1_S2_L3__S2_S3_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss; this.rs = rs; this.test = test;
        }

        @Override
        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }
        /**
         * Same round structure again, with slice index 2 and affinity map entry 2.
         */
        private Counter<IIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<IIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync currentSync = workerSync;

                int count = 0;
                for (int newPos = 0; newPos < totalSize; newPos += strideSize) {
                    evbelix_stride_actor3(newPos, newPos + strideSize);
                    count += 3;
                    currentSync.awaitCheckpoint(count);
                }

                if (currentSync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalSize, 2);
                    break;
                }

                evbelix_consume_reinit(counter, ss, rs, null, totalSize, 2);

                boolean done = currentSync.tryStartUpdate();

                if (done) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }

                currentSync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            final S1__S1_S2_L3__S2_S3_Test[] ss = this.ss;
            final IIII_Result[] rs = this.rs;

            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null; rs = null; test = null;
        }
    }

    /**
     * Splits the array into thirds with integer division. For a totalSize of 400, index 0 covers 0
     * to 132, index 1 covers 133 to 265, and index 2 covers 266 to 399. The slices meet exactly,
     * with no gaps or overlaps.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> counter, S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs,  S1__S1_S2_L3__S2_S3_Test test, int totalSize, int index) {
        int startIndex = (totalSize * (index + 0)) / 3;
        int stopIndex = (totalSize * (index + 1)) / 3;

        for (int c = startIndex; c < stopIndex; c++) {
            IIII_Result r = rs[c];
            // The arbiter fills r2, r3 and r4 before the result is recorded, so the counted tuple
            // holds all four values.
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same third-of-the-array split as evbelix_ni_consume_final, but also resets each
     * instance and its result holder for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> counter, S1__S1_S2_L3__S2_S3_Test[] ss, IIII_Result[] rs,  S1__S1_S2_L3__S2_S3_Test test, int totalSize, int index) {
        int startIndex = (totalSize * (index + 0)) / 3;
        int stopIndex = (totalSize * (index + 1)) / 3;

        for (int c = startIndex; c < stopIndex; c++) {
            IIII_Result r = rs[c];
            S1__S1_S2_L3__S2_S3_Test s = ss[c];
            s.arbiter(r);
            // The fields are reset to zero so that the next round starts from the state a fresh
            // instance would have.
            s.x1 = 0;
            s.x2 = 0;
            s.x3 = 0;
            // Recording must happen before r1 to r4 are cleared. Clearing first would make every
            // recorded tuple all zeros.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
        }
    }
}
