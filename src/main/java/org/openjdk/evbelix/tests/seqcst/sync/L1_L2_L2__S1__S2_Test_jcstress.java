/*
 * Drives the three-actor test by giving each actor its own thread over shared arrays of test
 * instances and results. Each thread walks the arrays stride by stride, waiting on a shared
 * WorkerSync after each stride. At the end of a round, each thread runs the arbiter over its third
 * of the elements, records the results into its own Counter and either resets the elements for the
 * next round or stops. Before the real run, sanityCheck calls each actor once and then sizes the
 * stride count with a resource estimator.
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

public final class L1_L2_L2__S1__S2_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Volatile because the round-end code in any of the three threads may replace it, and the
     * other threads must see the new object when they start their next round.
     */
    volatile WorkerSync workerSync;

    public L1_L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-run API check runs first, so an actor that throws fails fast before the stride
     * count is tuned.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> result) throws Throwable {
        evbelix_sanityCheck_API(result);
        evbelix_sanityCheck_Resource(result);
    }

    /**
     * Runs actor1 once on the shared instance, and stores any throwable for the caller to inspect
     * after join. The t field is unused by internalRun and is only cleared by purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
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
         * Drops the references so the instance and result can be collected once the thread is
         * done.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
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
        L1_L2_L2__S1__S2_Test t;
        L1_L2_L2__S1__S2_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2_L2__S1__S2_Test t, L1_L2_L2__S1__S2_Test s, IIIII_Result r) {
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
     * Runs each actor exactly once, in parallel on one instance, then runs the arbiter and records
     * one outcome, so calling errors surface before any timed run.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2_L2__S1__S2_Test s = new L1_L2_L2__S1__S2_Test();
        IIIII_Result r = new IIIII_Result();

        // All three threads get the same instance and the same result object, just as in a real
        // element.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);

        t1.start();
        t2.start();
        t3.start();

        // Each thread is joined and its throwable is rethrown before the next join, so the first
        // failing actor (in start order) aborts the check and the arbiter never runs.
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

        // The arbiter runs only after all joins, so it sees the final writes of all three actors.
        s.arbiter(r);

        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size elements, and returns the bytes the thread allocated while
     * doing so.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The difference between the two readings counts only the loop's allocation, not
            // thread setup.
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int d) {
            for (int c = 0; c < d; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int d) {
            for (int c = 0; c < d; c++) {
                ss[c].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long allocBefore = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long allocAfter = AllocProfileSupport.getAllocatedBytes();
            return allocAfter - allocBefore;
        }

        private void evbelix_check_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, int d) {
            for (int c = 0; c < d; c++) {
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
     * Runs one trial of the test at a given array size and adds its cost to the results array the
     * caller passes in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * results[0] gathers allocated bytes: each actor thread's own count, plus this method's
         * allocations. results[1] gathers elapsed nanoseconds for the whole trial, from array
         * setup to recording.
         */
        @Override
        public void runWith(int size, long[] results) {
            long resultsBefore = System.nanoTime();
            long allocSelfBefore = AllocProfileSupport.getAllocatedBytes();

            L1_L2_L2__S1__S2_Test[] ss = new L1_L2_L2__S1__S2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2_L2__S1__S2_Test s = new L1_L2_L2__S1__S2_Test();
                IIIII_Result r = new IIIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();

            // An interrupted join skips that thread's result and purge, but the trial goes on to
            // the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            // Arbiters run only after all three joins, then every element's result is recorded
            // once.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long resultsAfter = System.nanoTime();
            long allocSelfAfter = AllocProfileSupport.getAllocatedBytes();

            results[0] += allocSelfAfter - allocSelfBefore;
            results[1] += resultsAfter - resultsBefore;
        }
    }

    /**
     * The estimator is handed to the config, which uses its measurements to set the stride count
     * for the real run.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * An inner class, so it reads config, control and workerSync from the enclosing runner. It
     * runs actor1 on every element and returns the outcomes of the elements it arbitrates.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test test;
        public EvbelixThread_actor1(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // totalStrides is the number of elements, not strides. With strideCount 4 and
            // strideSize 100, it is 400 elements walked in 4 steps of 100.
            int totalStrides = config.strideCount * config.strideSize;
            int elementStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            // Binds this thread to the first affinity slot. actor2 and actor3 use slots 1 and 2.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per round, so all strides in a round use the same sync object even if
                // another thread installs a new one.
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int e = 0; e < totalStrides; e += elementStep) {
                    evbelix_stride_actor1(e, e + elementStep);
                    // The checkpoint grows by 3 per stride, matching the thread count passed to
                    // WorkerSync. After the first stride it is 3, after the second 6, and so on.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stopping is taken from control.stopping when the sync object was built, so the
                // round that sees it true is the last one. That round records its results without
                // resetting them.
                if (sync.stopping) {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 0);
                    break;
                } else {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 0);
                }

                // Only the thread that wins tryStartUpdate installs the next sync object, with the
                // current stop flag. The others go straight on to postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                // Called by every thread after the possible replacement. The next round then reads
                // workerSync afresh at the top of the loop.
                sync.postUpdate();
            }

            return counter;
        }

        /**
         * Runs actor1 on elements from (inclusive) to (exclusive), using local copies of the array
         * fields for the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                IIIII_Result r = rs[c];
                int t = r.evbelix_trap;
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
     * Same round structure as the actor1 thread, but it calls actor2 on each element. It
     * arbitrates the middle third of the elements, as actorIndex 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test test;
        public EvbelixThread_actor2(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test test) {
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
            int totalStrides = config.strideCount * config.strideSize;
            int elementStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int e = 0; e < totalStrides; e += elementStep) {
                    evbelix_stride_actor2(e, e + elementStep);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 1);
                    break;
                } else {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 1);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                s.actor2();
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
     * Same round structure as the actor1 thread, but it calls actor3 on each element. It
     * arbitrates the last third of the elements, as actorIndex 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2_L2__S1__S2_Test[] ss;
        IIIII_Result[] rs;
        L1_L2_L2__S1__S2_Test test;
        public EvbelixThread_actor3(L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test test) {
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
            int totalStrides = config.strideCount * config.strideSize;
            int elementStep = config.strideSize;

            Counter<IIIII_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int checkpoint = 0;
                for (int e = 0; e < totalStrides; e += elementStep) {
                    evbelix_stride_actor3(e, e + elementStep);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, test, totalStrides, 2);
                    break;
                } else {
                    L1_L2_L2__S1__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, test, totalStrides, 2);
                }

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 3, config.spinLoopStyle);
                }
                sync.postUpdate();
            }

            return counter;
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2_L2__S1__S2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2_L2__S1__S2_Test s = ss[c];
                s.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // The three threads share one set of totalStrides elements, each with one instance and one
        // result object.
        int totalStrides = config.strideCount * config.strideSize;

        L1_L2_L2__S1__S2_Test[] ss = new L1_L2_L2__S1__S2_Test[totalStrides];
        IIIII_Result[] rs = new IIIII_Result[totalStrides];
        for (int e = 0; e < totalStrides; e++) {
            L1_L2_L2__S1__S2_Test s = new L1_L2_L2__S1__S2_Test();
            ss[e] = s;
            rs[e] = new IIIII_Result();
        }

        // The first sync object is built with stopping false, and control.stopping is cleared, so
        // at least one full round runs and later sync objects do not inherit a stop flag from an
        // earlier run.
        workerSync = new WorkerSync(false, 3, config.spinLoopStyle);
        control.stopping = false;

        // A failed affinity bind is ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ex) {
                // do nothing
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(3);

        // All three threads get the same arrays, so each element is touched by all three actors
        // and arbitrated by exactly one of them.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // The runner thread sleeps for the configured time in milliseconds. A zero or negative
        // time skips the sleep, so stopping is set almost at once and the threads finish after
        // their next round.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Setting the flag does not end threads directly. It reaches them through the next
        // WorkerSync they build, and the threads are returned still running, for the caller to
        // collect.
        control.stopping = true;

        return threads;
    }

    /**
     * Runs the arbiter and records results for one actor's share of the elements, in the final
     * round.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test test, int totalCount, int actorIndex) {
        // The shares split the elements into thirds with integer division. With totalCount 10:
        // actor 0 gets 0 to 3, actor 1 gets 3 to 6, and actor 2 gets 6 to 10. Together they cover
        // every index once, with no overlap.
        int lo = actorIndex * totalCount / 3;
        int hi = (actorIndex + 1) * totalCount / 3;

        for (int c = lo; c < hi; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L2__S1__S2_Test s = ss[c];
            // The arbiter runs and then the result is recorded. Unlike evbelix_consume_reinit,
            // nothing is reset, since no round follows.
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same share split as the final consume, but each element is also reset for the next round.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2_L2__S1__S2_Test[] ss, IIIII_Result[] rs, L1_L2_L2__S1__S2_Test test, int totalCount, int actorIndex) {
        int lo = actorIndex * totalCount / 3;
        int hi = (actorIndex + 1) * totalCount / 3;

        // Each element is arbitrated before any reset, so the arbiter sees the values the actors
        // left.
        for (int c = lo; c < hi; c++) {
            IIIII_Result r = rs[c];
            L1_L2_L2__S1__S2_Test s = ss[c];
            s.arbiter(r);
            // initialize the test states for the next recorded result using default values
            s.x1 = 0;
            s.x2 = 0;
            // The record comes after the arbiter and before the result fields are cleared, so the
            // counter holds this round's outcome. Clearing the fields makes the next round start
            // from all zeros, like a fresh IIIII_Result.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }
}
