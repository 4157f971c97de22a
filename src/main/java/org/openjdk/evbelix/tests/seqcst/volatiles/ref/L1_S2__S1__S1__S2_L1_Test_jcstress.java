/*
 * Runs a four-actor concurrency stress test on L1_S2__S1__S1__S2_L1_Test instances and tallies
 * each LLLL_Result outcome in a Counter. sanityCheck first runs each actor once on its own thread
 * so that any exception surfaces. It then measures allocation and elapsed time through an
 * estimator, which lets the config adjust the stride count. internalRun allocates
 * strideSize*strideCount state/result pairs and starts four CounterThreads, each applying one
 * actor to every pair in strides and pacing itself through the shared volatile workerSync, then
 * sets control.stopping after config.time milliseconds. After each pass, every worker judges,
 * records and resets its own quarter of the pairs before the next pass begins.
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

public final class L1_S2__S1__S1__S2_L1_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four worker threads; volatile so that a worker reading it at the start of a
     * pass sees the replacement installed by whichever worker last swapped it. It is assigned in
     * internalRun before any worker starts.
     */
    volatile WorkerSync workerSync;

    public L1_S2__S1__S1__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws java.lang.Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared state, writing into the shared result. t is always null here;
     * only s and r are read.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;

        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S2__S1__S1__S2_L1_Test t,
                                              L1_S2__S1__S1__S2_L1_Test s,
                                              LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * actor2 takes no result argument, so r is held here only to be cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;

        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S2__S1__S1__S2_L1_Test t,
                                              L1_S2__S1__S1__S2_L1_Test s,
                                              LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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

    /**
     * Same shape as actor2: actor3 is called without the result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;

        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S2__S1__S1__S2_L1_Test t,
                                              L1_S2__S1__S1__S2_L1_Test s,
                                              LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Like actor1, actor4 is handed the shared result.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S2__S1__S1__S2_L1_Test t;
        L1_S2__S1__S1__S2_L1_Test s;

        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S2__S1__S1__S2_L1_Test t,
                                              L1_S2__S1__S1__S2_L1_Test s,
                                              LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs all four actors concurrently on one state and one result, then joins the threads in
     * order 1 to 4. The first joined thread that holds a throwable has it rethrown, which leaves
     * the later threads unjoined and unpurged. The outcome is recorded once, with a count of 1.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws java.lang.Throwable {
        L1_S2__S1__S1__S2_L1_Test state = new L1_S2__S1__S1__S2_L1_Test();
        LLLL_Result rs = new LLLL_Result();
        VoidThread thr1 = new EvbelixThread_APICheck_actor1(null, state, rs);
        VoidThread thr2 = new EvbelixThread_APICheck_actor2(null, state, rs);
        VoidThread thr3 = new EvbelixThread_APICheck_actor3(null, state, rs);
        VoidThread thr4 = new EvbelixThread_APICheck_actor4(null, state, rs);
        thr1.start();
        thr2.start();
        thr3.start();
        thr4.start();
        // throwable() is read only after join, so it reflects whatever the thread finished with.
        thr1.join();
        if (thr1.throwable() != null) {
            throw thr1.throwable();
        }
        thr1.purge();
        thr2.join();
        if (thr2.throwable() != null) {
            throw thr2.throwable();
        }
        thr2.purge();
        thr3.join();
        if (thr3.throwable() != null) {
            throw thr3.throwable();
        }
        thr3.purge();
        thr4.join();
        if (thr4.throwable() != null) {
            throw thr4.throwable();
        }
        thr4.purge();
        // arbiter runs only after all four joins, so join's happens-before edge lets it see every
        // write made by every actor.
        state.arbiter(rs);
        counter.record(rs, 1);
    }

    /**
     * LongThread whose result is the difference in AllocProfileSupport.getAllocatedBytes readings
     * taken around a loop of actor1 over the first size pairs.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor1(L1_S2__S1__S1__S2_L1_Test[] ss,
                                       LLLL_Result[] rs,
                                       int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss,rs,size);
            // A difference of two readings, e.g. 1000 before and 1480 after gives 480.
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor1(L1_S2__S1__S1__S2_L1_Test[] ss,
                                            LLLL_Result[] rs,
                                            int size) {
            // Unlike the main workers, this loop never waits on the other threads; it walks all
            // size pairs straight through.
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S1__S2_L1_Test state = ss[s];
                LLLL_Result r = rs[s];
                state.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Same measurement as the actor1 check, but actor2 gets only the state, so rs is never
     * indexed.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor2(L1_S2__S1__S1__S2_L1_Test[] ss,
                                       LLLL_Result[] rs,
                                       int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(L1_S2__S1__S1__S2_L1_Test[] ss,
                                            LLLL_Result[] rs,
                                            int size) {
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S1__S2_L1_Test state = ss[s];
                state.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures actor3 over all pairs; like actor2, it takes no result.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor3(L1_S2__S1__S1__S2_L1_Test[] ss,
                                       LLLL_Result[] rs,
                                       int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(L1_S2__S1__S1__S2_L1_Test[] ss,
                                            LLLL_Result[] rs,
                                            int size) {
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S1__S2_L1_Test state = ss[s];
                state.actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Measures actor4 over all pairs, passing each pair's result like actor1 does.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        int size;
        public EvbelixThread_ResourceCheck_actor4(L1_S2__S1__S1__S2_L1_Test[] ss,
                                       LLLL_Result[] rs,
                                       int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss,rs,size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(L1_S2__S1__S1__S2_L1_Test[] ss,
                                            LLLL_Result[] rs,
                                            int size) {
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S1__S2_L1_Test state = ss[s];
                LLLL_Result r = rs[s];
                state.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Given to config.adjustStrideCount. Each runWith adds bytes to results[0] and nanoseconds to
     * results[1], and also records the outcomes into the sanity-check counter.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Accumulates rather than overwrites. results[0] receives each thread's byte delta plus
         * this thread's whole-run delta, and results[1] receives the wall time of the entire call.
         * For example, with threads reporting 200, 0, 0 and 300 and a run delta of 8000,
         * results[0] grows by 8500.
         */
        @Override
        public void runWith(int size, long[] results) {
            // Both baselines are taken before the arrays are allocated, so array and object
            // allocation count toward the totals.
            long time = System.nanoTime();
            long bytes = AllocProfileSupport.getAllocatedBytes();
            L1_S2__S1__S1__S2_L1_Test[] ss = new L1_S2__S1__S1__S2_L1_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int s = 0; s < size; s++) {
                L1_S2__S1__S1__S2_L1_Test state = new L1_S2__S1__S1__S2_L1_Test();
                LLLL_Result r = new LLLL_Result();
                rs[s] = r;
                ss[s] = state;
            }
            LongThread thr1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread thr2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread thr3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread thr4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            thr1.start();
            thr2.start();
            thr3.start();
            thr4.start();
            // An InterruptedException on a join skips that thread's result and purge, and the
            // method moves on to the next thread.
            try {
                thr1.join();
                results[0] += thr1.result();
                thr1.purge();
            } catch (java.lang.InterruptedException e) {
                // pass
            }
            try {
                thr2.join();
                results[0] += thr2.result();
                thr2.purge();
            } catch (java.lang.InterruptedException e) {
                // pass
            }
            try {
                thr3.join();
                results[0] += thr3.result();
                thr3.purge();
            } catch (java.lang.InterruptedException e) {
                // pass
            }
            try {
                thr4.join();
                results[0] += thr4.result();
                thr4.purge();
            } catch (java.lang.InterruptedException e) {
                // pass
            }
            // Judging waits until every join has been attempted, so each arbiter call follows all
            // four actors on that pair.
            for (int s = 0; s < size; s++) {
                ss[s].arbiter(rs[s]);
            }
            // Recording is a separate loop after every pair has been judged.
            for (int s = 0; s < size; s++) {
                counter.record(rs[s], 1);
            }
            // Taken after recording, so the counter updates are included in the measured time and
            // bytes.
            long lastTime = System.nanoTime();
            long lastBytes = AllocProfileSupport.getAllocatedBytes();
            results[0] += lastBytes - bytes;
            results[1] += lastTime - time;
        }
    }

    /**
     * Delegates sizing to config.adjustStrideCount, using an estimator bound to this counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws java.lang.Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // One state/result pair per invocation across every stride, e.g. strideSize 10 and
        // strideCount 4 give 40 pairs.
        int totalInvokes = config.strideSize * config.strideCount;
        L1_S2__S1__S1__S2_L1_Test[] ss = new L1_S2__S1__S1__S2_L1_Test[totalInvokes];
        LLLL_Result[] rs = new LLLL_Result[totalInvokes];
        for (int i = 0; i < totalInvokes; i++) {
            L1_S2__S1__S1__S2_L1_Test state = new L1_S2__S1__S1__S2_L1_Test();
            LLLL_Result r = new LLLL_Result();
            ss[i] = state;
            rs[i] = r;
        }

        // Built before the threads start, so every worker's first read finds it. The 4 matches the
        // four workers added below, and the first pass always starts with stopping set to false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Reset here because workers copy control.stopping into each replacement WorkerSync; a
        // stale true would end the run after one pass.
        control.stopping = false;
        // Binding is attempted at most once per run, and any exception is ignored, so the run
        // proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }
        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // The third argument is null for every worker; their loops read only ss and rs.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<LLLL_Result> thr : threads) {
            thr.start();
        }
        // With a time of zero or less there is no wait, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (java.lang.InterruptedException e) {
                // pass
            }
        }
        // The threads may still be running on return. Each worker ends only after it reads a
        // stopping WorkerSync and does its final consume, and then returns its Counter.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records one quarter of the pairs without resetting them, because the worker stops
     * afterwards. Slices come from multiplying before dividing: with totalInvokes 10, indices 0 to
     * 3 get [0,2), [2,5), [5,7) and [7,10). Each end equals the next start, so all four slices
     * together cover every pair exactly once.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S2__S1__S1__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L1_Test state, int totalInvokes, int consumerIndex) {
        int start = consumerIndex * totalInvokes / 4;
        int end = (consumerIndex + 1) * totalInvokes / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            ss[c].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same quarter slicing as the final consume, then resets each pair for the next pass.
     * record runs before r1 to r4 are nulled, so it sees the judged values. x1 and x2 on the state
     * are cleared too, so every pass begins from null fields.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S2__S1__S1__S2_L1_Test[] ss, LLLL_Result[] rs, L1_S2__S1__S1__S2_L1_Test state, int totalInvokes, int consumerIndex) {
        int start = consumerIndex * totalInvokes / 4;
        int end = (consumerIndex + 1) * totalInvokes / 4;
        for (int c = start; c < end; c++) {
            LLLL_Result r = rs[c];
            L1_S2__S1__S1__S2_L1_Test s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }
    }


    /**
     * Non-static inner class, so it reads the outer config, control and workerSync directly.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor1(L1_S2__S1__S1__S2_L1_Test[] ss,
                                         LLLL_Result[] rs,
                                         L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each pass applies actor1 to every pair in strides. After each stride it waits at a
         * checkpoint whose target rises by 4, e.g. 4, 8 and 12 for three strides. It then consumes
         * quarter 0 and either stops or resets and repeats. The counter accumulates over all
         * passes.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            final int totalInvokes = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                // Slot 0 of the affinity map belongs to this worker; the other three use slots 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }
            for (;;) {
                // Read once per pass into a local, so the checkpoints, the stop test and the
                // update all use one instance even if another worker replaces the field mid-pass.
                WorkerSync sync = workerSync;
                int t = 0;
                for (int s = 0; s < totalInvokes; s += strideSize) {
                    evbelix_stride_actor1(s, s + strideSize);
                    sync.awaitCheckpoint(t += 4);
                }
                // The stop decision comes from the WorkerSync of this pass, not from
                // control.stopping directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalInvokes, 0);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalInvokes, 0);
                // The worker whose tryStartUpdate succeeds installs the next WorkerSync, carrying
                // the current control.stopping into it. The new field value is written before
                // postUpdate.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Copies the arrays into locals and applies actor1 to pairs in the range [start, end).
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int observed = r.evbelix_trap;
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
     * Worker 1: applies actor2 to state objects only, uses affinity slot 1 and consumes quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor2(L1_S2__S1__S1__S2_L1_Test[] ss,
                                         LLLL_Result[] rs,
                                         L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Mirrors actor1's pass loop; only the actor call, the affinity slot and the consumer
         * index differ.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            final int totalInvokes = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }
            for (;;) {
                // Taken once per pass so this worker stays on one WorkerSync until postUpdate.
                WorkerSync sync = workerSync;
                int t = 0;
                for (int s = 0; s < totalInvokes; s += strideSize) {
                    evbelix_stride_actor2(s, s + strideSize);
                    sync.awaitCheckpoint(t += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalInvokes, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalInvokes, 1);
                // Any of the four workers may be the one that swaps in the new WorkerSync.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * rs is copied into a local but not used, since actor2 needs no result.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[c];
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
     * Worker 2: applies actor3 to state objects only, uses affinity slot 2 and consumes quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor3(L1_S2__S1__S1__S2_L1_Test[] ss,
                                         LLLL_Result[] rs,
                                         L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same pass, checkpoint and consume cycle as the other workers, with consumer index 2.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            final int totalInvokes = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }
            for (;;) {
                // One WorkerSync per pass, read before the first stride.
                WorkerSync sync = workerSync;
                int t = 0;
                for (int s = 0; s < totalInvokes; s += strideSize) {
                    evbelix_stride_actor3(s, s + strideSize);
                    sync.awaitCheckpoint(t += 4);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalInvokes, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalInvokes, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Applies actor3 to pairs in the range [start, end); results are untouched here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[c];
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

    /**
     * Worker 3: applies actor4 with each pair's result, uses affinity slot 3 and consumes the last
     * quarter, which always ends at totalInvokes.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S2__S1__S1__S2_L1_Test[] ss;
        LLLL_Result[] rs;
        L1_S2__S1__S1__S2_L1_Test test;

        public EvbelixThread_actor4(L1_S2__S1__S1__S2_L1_Test[] ss,
                                         LLLL_Result[] rs,
                                         L1_S2__S1__S1__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }


        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same cycle as the other workers, with consumer index 3.
         */
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            final int totalInvokes = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<LLLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }
            for (;;) {
                WorkerSync sync = workerSync;
                int t = 0;
                for (int s = 0; s < totalInvokes; s += strideSize) {
                    evbelix_stride_actor4(s, s + strideSize);
                    sync.awaitCheckpoint(t += 4);
                }
                // On stop, this worker judges its slice one last time without resetting it, then
                // leaves the loop.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, totalInvokes, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, null, totalInvokes, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
        }

        /**
         * Like actor1's stride, it passes each pair's result to the actor.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S2__S1__S1__S2_L1_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_S2__S1__S1__S2_L1_Test s = ss[c];
                LLLL_Result r = rs[c];
                int observed = r.evbelix_trap;
                s.actor4(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

}
