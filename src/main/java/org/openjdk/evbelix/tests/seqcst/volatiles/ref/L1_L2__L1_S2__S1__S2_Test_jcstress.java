/*
 * Runs a four-actor stress test that pairs arrays of L1_L2__L1_S2__S1__S2_Test objects with
 * LLLLL_Result objects, index for index. sanityCheck first runs each actor once on one shared
 * instance, then hands a resource estimator to config.adjustStrideCount. internalRun allocates
 * strideSize*strideCount pairs, builds a four-party WorkerSync and starts four CounterThreads that
 * share the arrays, then sleeps for config.time milliseconds and sets control.stopping. Each
 * thread sweeps the whole array in strides, meeting the others at a checkpoint after each stride.
 * It then arbitrates and records its own quarter of the results, and one thread installs a fresh
 * WorkerSync for the next round.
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
 * Actors 1 and 2 receive the result object; actors 3 and 4 are called without one. Only arbiter
 * fills in the result after all four have run over an element.
 */
public final class L1_L2__L1_S2__S1__S2_Test_jcstress extends Runner<LLLLL_Result> {

    /**
     * The field is reassigned between rounds by whichever worker wins tryStartUpdate and is read
     * by all four workers at the start of every round, so volatile makes the new instance visible
     * to the other threads.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    /**
     * Carries one test instance s and one result r for a single actor1 call; t is passed as null
     * by the only caller shown.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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

        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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

    /**
     * actor3 takes no result argument, so r is held here only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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

        L1_L2__L1_S2__S1__S2_Test t;
        L1_L2__L1_S2__S1__S2_Test s;
        LLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S2_Test t, L1_L2__L1_S2__S1__S2_Test s, LLLLL_Result r) {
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
     * All four threads start on the same instance and result, so the actors really race once.
     * Joins run in order 1 to 4, and the first stored throwable is rethrown at once, leaving the
     * later threads unjoined and unpurged.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLL_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1__S2_Test t = new L1_L2__L1_S2__S1__S2_Test();
        LLLLL_Result r = new LLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, t, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();

        t1.join();
        if (t1.throwable() != null) {
            throw t1.throwable();
        } else {
            t1.purge();
        }

        t2.join();
        if (t2.throwable() != null) {
            throw t2.throwable();
        } else {
            t2.purge();
        }

        t3.join();
        if (t3.throwable() != null) {
            throw t3.throwable();
        } else {
            t3.purge();
        }

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        } else {
            t4.purge();
        }

        // arbiter runs only after every join has returned, so it sees all four actors' writes
        // before the single result is recorded with a count of 1.
        t.arbiter(r);
        counter.record(r, 1);
    }
    /**
     * Runs actor1 over the first size elements and reports how many bytes this thread allocated
     * while doing so, as the difference of two AllocProfileSupport readings.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // The difference covers only the loop, not the thread setup, because start is read
            // just before the loop begins.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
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

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor2(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * The rs array is passed but unused here, because actor3 takes no result.
         */
        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, int size) {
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
     * runWith does one full pass at the given size and adds allocated bytes into results[0] and
     * elapsed nanoseconds into results[1]. Because it uses +=, repeated calls with the same array
     * accumulate totals.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Wall-clock and allocation baselines are taken before the arrays are built, so both
            // totals include array setup, the actor runs, arbitration and recording.
            long realStart = System.nanoTime();

            long start = AllocProfileSupport.getAllocatedBytes();

            // A fresh test and result pair is allocated for each index, so every actor call in the
            // pass works on its own object rather than on a shared one.
            L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[size];
            LLLLL_Result[] rs = new LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L1_S2__S1__S2_Test s = new L1_L2__L1_S2__S1__S2_Test();
                LLLLL_Result r = new LLLLL_Result();
                ss[c] = s;
                rs[c] = r;
            }

            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // If a join is interrupted, the exception is swallowed, and that thread's allocation
            // count is neither added nor is the thread purged. The remaining joins still run.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
                // pass
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
                // pass
            }

            // Arbitration waits until all four threads have been joined, so each result reflects
            // every actor's effect on its element.
            for (int c = 0; c < size; c++) {
                LLLLL_Result r = rs[c];
                ss[c].arbiter(r);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            // The final readings come after recording, so Counter work is part of both the time
            // figure and the allocation figure.
            long realEnd = System.nanoTime();
            long end = AllocProfileSupport.getAllocatedBytes();
            results[0] += end - start;
            results[1] += realEnd - realStart;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLLLL_Result> counter) throws Throwable {
        // How stride counts are chosen from the estimator's numbers is decided inside
        // config.adjustStrideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLLL_Result>> internalRun() {
        // For example, strideSize 256 and strideCount 40 give 10240 element pairs, swept in 40
        // strides of 256 with a checkpoint after each.
        int size = config.strideSize * config.strideCount;
        L1_L2__L1_S2__S1__S2_Test[] ss = new L1_L2__L1_S2__S1__S2_Test[size];
        LLLLL_Result[] rs = new LLLLL_Result[size];

        for (int c = 0; c < size; c++) {
            ss[c] = new L1_L2__L1_S2__S1__S2_Test();
            rs[c] = new LLLLL_Result();
        }

        // The 4 is the number of workers that must reach each checkpoint. The first WorkerSync is
        // built with false, so the first round always ends with a reinit pass rather than a final
        // one.
        this.workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so any replacement WorkerSync built during the run
        // sees false until the timer below sets it.
        control.stopping = false;

        if (config.localAffinity) {
            // Binding the control thread is best-effort; any Exception is ignored and the run
            // continues without affinity.
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // Ignore
            }
        }

        ArrayList<CounterThread<LLLLL_Result>> threads = new ArrayList<>(4);
        // All four workers share the same ss and rs arrays; the test argument is null for each.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : threads) {
            t.start();
        }

        // The finally block sets stopping even if the sleep is interrupted. With time 0 or less it
        // is set at once, so workers stop after the round whose WorkerSync was built from the
        // updated flag.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // ignore
            } finally {
                control.stopping = true;
            }
        } else {
            control.stopping = true;
        }

        // The threads are returned still running; each ends by returning its own Counter once it
        // sees a stopping WorkerSync.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LLLLL_Result> counter, L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test s, int size, int pos) {
        // The array is split into four contiguous ranges by integer division. With size 10, pos 0
        // to 3 get indices 0 to 1, 2 to 4, 5 to 6 and 7 to 9, so adjacent bounds meet and every
        // index is handled exactly once.
        int totalL = pos * size / 4;
        int totalR = (pos + 1) * size / 4;
        // Results are left as they are here because no further round follows a final consume.
        for (int c = totalL; c < totalR; c++) {
            LLLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Same quarter split as evbelix_ni_consume_final. It also resets the state so the next round
     * starts from null fields and a null result.
     */
    public static void evbelix_consume_reinit(Counter<LLLLL_Result> counter, L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test s, int size, int pos) {
        int totalL = pos * size / 4;
        int totalR = (pos + 1) * size / 4;
        for (int c = totalL; c < totalR; c++) {
            LLLLL_Result r = rs[c];
            L1_L2__L1_S2__S1__S2_Test t = ss[c];
            // arbiter must see this round's state before the fields are cleared, or it would read
            // the reset values instead.
            t.arbiter(r);
            t.x1 = null;
            t.x2 = null;
            // Recording happens before the result fields are cleared, so the counter gets this
            // round's values and not the nulls written next.
            counter.record(r, 1);
            r.r1 = null; r.r2 = null; r.r3 = null; r.r4 = null; r.r5 = null; 
        }
    }

    /**
     * Inner rather than static, so it can read config, control and the shared workerSync field of
     * the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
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
         * Each round sweeps all size elements in strides, then handles quarter 0. The round is
         * either final, returning the counter, or followed by reinit and a WorkerSync swap. One
         * Counter accumulates across all rounds of this thread.
         */
        private Counter<LLLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int group = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1; the other workers use indices 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // The field is read once into a local, so the whole round, including the stopping
                // check and postUpdate, uses one WorkerSync even after another worker replaces the
                // field.
                WorkerSync sync = workerSync;

                // each stride is followed by a checkpoint shared by all 4 actors
                int mod = 0;
                // mod grows by 4 per stride, so with strideCount 3 the checkpoints awaited are 4,
                // 8 and 12, and every worker passes the same sequence.
                for (int i = 0; i < size; i += group) {
                    evbelix_stride_actor1(i, i + group);

                    mod += 4;
                    sync.awaitCheckpoint(mod);
                }

                // Every worker reads stopping from the same sync object after the same
                // checkpoints, so all four choose the final path in the same round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }
                // Reinit clears only this worker's quarter. Clearing the other quarters is left to
                // the other three workers after the same last checkpoint.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // The worker for which tryStartUpdate returns true builds the next WorkerSync from
                // the current control.stopping value. Every worker, winner or not, then calls
                // postUpdate on the old sync before looping.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;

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
     * Same round structure as actor1, using affinity index 1 and consuming quarter 1 of the
     * arrays.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int group = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int mod = 0;
                for (int i = 0; i < size; i += group) {
                    evbelix_stride_actor2(i, i + group);

                    mod += 4;
                    sync.awaitCheckpoint(mod);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Local copies of the array fields keep the inner loop reading locals rather than
         * re-reading instance fields for each element.
         */
        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_L2__L1_S2__S1__S2_Test s = ss[c];
                LLLLL_Result r = rs[c];
                int trap = r.evbelix_trap;

                s.actor2(r);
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
     * Same round structure as actor1, using affinity index 2 and quarter 2. Its stride calls
     * actor3 with no result object.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int group = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int mod = 0;
                for (int i = 0; i < size; i += group) {
                    evbelix_stride_actor3(i, i + group);

                    mod += 4;
                    sync.awaitCheckpoint(mod);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            // The rs local is unused in this loop because actor3 takes no result.
            for (int c = from; c < to; c++) {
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
     * Same round structure as actor1, using affinity index 3 and quarter 3, which takes the last
     * index up to size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLL_Result> {

        L1_L2__L1_S2__S1__S2_Test[] ss;
        LLLLL_Result[] rs;
        L1_L2__L1_S2__S1__S2_Test test;

        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S2_Test[] ss, LLLLL_Result[] rs, L1_L2__L1_S2__S1__S2_Test test) {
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
            int size = config.strideSize * config.strideCount;
            int group = config.strideSize;

            Counter<LLLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync sync = workerSync;

                int mod = 0;
                for (int i = 0; i < size; i += group) {
                    evbelix_stride_actor4(i, i + group);

                    mod += 4;
                    sync.awaitCheckpoint(mod);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }
                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S2__S1__S2_Test[] ss = this.ss;
            LLLLL_Result[] rs = this.rs;
            // Like actor3, actor4 takes no result, so only the test objects are touched.
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            // purge clears all three references so the shared arrays can be collected once every
            // worker has been purged.
            ss = null;
            rs = null;
            test = null;
        }
    }
}
