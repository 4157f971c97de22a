/*
 * Runs a four-actor concurrency test on L1_S1__L1_S2__S1__S2_Test instances and tallies each
 * LLLL_Result outcome in a Counter. A sanity check runs first. It runs each actor once on a shared
 * instance in four threads, then has TestResourceEstimator time a sized batch so that config can
 * adjust the stride count. The main run allocates strideSize * strideCount instance/result pairs
 * and starts four CounterThread workers that walk the pairs stride by stride. Workers meet at
 * WorkerSync checkpoints, and each one judges and records its own quarter of the results. A worker
 * then swaps in a fresh WorkerSync until the stop flag set after config.time carries into one.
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

/**
 * The four worker classes share only the volatile ws field; config and control come from Runner,
 * since this class declares neither.
 */
public final class L1_S1__L1_S2__S1__S2_Test_jcstress extends Runner<LLLL_Result> {

    /**
     * Sizing thread for actor1: runs actor1 once on every instance in order and reports the bytes
     * allocated across that loop through its long result.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        /**
         * Reads the allocation counter before and after the loop, so the result is the delta and
         * not an absolute total.
         */
        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        /**
         * Index t pairs ss[t] with rs[t]; both arrays must hold at least count entries.
         */
        private void evbelix_check_actor1(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            for (int t = 0; t < count; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
                LLLL_Result r = rs[t];
                s.actor1(r);
            }
        }

        /**
         * Drops the array references so the instances can be collected while the thread object
         * itself is still referenced.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Same as the actor1 sizing thread, but it calls actor2 on each pair.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor2(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            for (int t = 0; t < count; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
                LLLL_Result r = rs[t];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Sizing thread for actor3; it stores rs, but its loop passes no result object because actor3
     * takes none.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        /**
         * Only ss is read here; rs is not touched.
         */
        private void evbelix_check_actor3(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            for (int t = 0; t < count; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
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
     * Sizing thread for actor4; like actor3, it calls the actor without a result object.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        int count;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.count = count;
        }

        public long internalRun() {
            long b = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, count);
            return AllocProfileSupport.getAllocatedBytes() - b;
        }

        private void evbelix_check_actor4(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, int count) {
            for (int t = 0; t < count; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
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
     * Estimates the cost of one batch of a given size: allocation goes into table[0] and elapsed
     * nanoseconds go into table[1], and both are added to what the caller passes in.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds count fresh pairs, runs all four actors over them in parallel, judges and records
         * every result, and then adds the batch's measured cost to table.
         */
        @Override
        public void runWith(int count, long[] table) {
            // Time and allocation baselines are taken before the arrays are built, so array and
            // object creation count toward the batch cost.
            long b0 = System.nanoTime();
            long b1 = AllocProfileSupport.getAllocatedBytes();

            L1_S1__L1_S2__S1__S2_Test [] ss = new L1_S1__L1_S2__S1__S2_Test [count];
            LLLL_Result [] rs = new LLLL_Result [count];

            for (int t = 0; t < count; t++) {
                L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[t] = r;
                ss[t] = s;
            }

            // All four threads get the same arrays, so each instance is touched by every actor.
            LongThread a1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, count);
            LongThread a2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, count);
            LongThread a3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, count);
            LongThread a4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, count);

            // Every thread starts before any join, so the actors overlap on the shared instances
            // instead of running one after another.
            a1.start();
            a2.start();
            a3.start();
            a4.start();

            // Joins run in actor order; each thread's own allocation delta is added to table[0],
            // and then purge releases its arrays.
            try {
                a1.join();
                table[0] += a1.result();
                a1.purge();
            } catch (InterruptedException ignored) {}
            try {
                a2.join();
                table[0] += a2.result();
                a2.purge();
            } catch (InterruptedException ignored) {}
            try {
                a3.join();
                table[0] += a3.result();
                a3.purge();
            } catch (InterruptedException ignored) {}
            try {
                a4.join();
                table[0] += a4.result();
                a4.purge();
            } catch (InterruptedException ignored) {}

            // arbiter runs only after all four joins, so it sees each instance after every actor
            // has finished with it.
            for (int t = 0; t < count; t++) {
                ss[t].arbiter(rs[t]);
            }

            // Each result is recorded once with weight 1, so the counter gains count entries for
            // this batch.
            for (int t = 0; t < count; t++) {
                counter.record(rs[t], 1);
            }

            // table[0] also gets the whole-method allocation delta on top of the per-thread deltas
            // added above; table[1] gets the wall time from b0 to b2.
            long b2 = System.nanoTime();
            long b3 = AllocProfileSupport.getAllocatedBytes();
            table[0] += (b3 - b1);
            table[1] += (b2 - b0);
        }

    }

    /**
     * Checkpoint object for the current round; it is volatile because workers swap it while others
     * read it at each round start.
     */
    volatile WorkerSync ws;

    public L1_S1__L1_S2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first, so any exception from an actor surfaces before the
     * batch sizing step.
     */
    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs all four actors once on one shared instance and result, then judges and records that
     * single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
        LLLL_Result r = new LLLL_Result();
        // The first constructor argument is passed as null; only s and r are used by each actor
        // call.
        VoidThread a1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread a2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread a3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread a4 = new EvbelixThread_APICheck_actor4(null, s, r);
        a1.start();
        a2.start();
        a3.start();
        a4.start();
        // Threads are joined in order, and the first throwable met in that order is rethrown;
        // later threads are not purged in that case.
        a1.join();
        if (a1.throwable() != null) throw a1.throwable();
        a1.purge();
        a2.join();
        if (a2.throwable() != null) throw a2.throwable();
        a2.purge();
        a3.join();
        if (a3.throwable() != null) throw a3.throwable();
        a3.purge();
        a4.join();
        if (a4.throwable() != null) throw a4.throwable();
        a4.purge();
        // arbiter runs after every join, so it observes the final state left by all four actors.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * One-shot thread that calls actor1 on the shared instance with the shared result.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__L1_S2__S1__S2_Test t, s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * One-shot thread that calls actor2 on the shared instance with the shared result.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__L1_S2__S1__S2_Test t, s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * One-shot thread that calls actor3, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__L1_S2__S1__S2_Test t, s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, LLLL_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * One-shot thread that calls actor4, which takes no result object.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__L1_S2__S1__S2_Test t, s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__L1_S2__S1__S2_Test t, L1_S1__L1_S2__S1__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Hands the estimator to config, which decides how to use it when adjusting the stride count;
     * results recorded during sizing go into the same counter.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        TestResourceEstimator resourceEstimator = new TestResourceEstimator(counter);
        config.adjustStrideCount(resourceEstimator);
    }

    /**
     * Prepares the shared arrays and the first WorkerSync, starts the four workers, lets them run
     * for config.time milliseconds, and then raises the stop flag; it returns without joining the
     * threads.
     */
    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Total pair count; for example, strideSize 50 and strideCount 4 give 200 pairs, walked as
        // four strides of 50.
        int t_count = config.strideSize * config.strideCount;
        L1_S1__L1_S2__S1__S2_Test [] ss = new L1_S1__L1_S2__S1__S2_Test [t_count];
        LLLL_Result [] rs = new LLLL_Result [t_count];

        for (int t = 0; t < t_count; t++) {
            L1_S1__L1_S2__S1__S2_Test s = new L1_S1__L1_S2__S1__S2_Test();
            LLLL_Result r = new LLLL_Result();
            ss[t] = s;
            rs[t] = r;
        }

        // The first sync is built with stopping false and 4 parties, and it must be in place
        // before any worker starts, because each worker reads ws at the top of its first round.
        ws = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, so a replacement WorkerSync built early in the run
        // copies false.
        control.stopping = false;

        // Binding failures are ignored here, so the run goes on without affinity.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception ignored) {}
        }

        ArrayList<CounterThread<LLLL_Result>> list = new ArrayList<>(4);
        // The workers receive null for their single-instance slot; all their work goes through ss
        // and rs.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> t : list) {
            t.start();
        }

        // With config.time at zero or below, there is no sleep and stopping is raised right after
        // the threads start.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ignored) {}
        }
        // Workers do not read this flag directly; it reaches them only through the next WorkerSync
        // that one of them creates.
        control.stopping = true;

        return list;
    }

    /**
     * Worker that applies actor1 to every pair in each round and records results for index slice
     * 0.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        L1_S1__L1_S2__S1__S2_Test s;

        public EvbelixThread_actor1(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        @SuppressWarnings("CachedNumberConstructorCall")
        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int t_count = config.strideSize * config.strideCount;
            int s_size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            // Binds to slot 0 of the affinity map; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            WorkerSync ws;

            int check = 0;

            while (true) {
                // Reads ws once per round, so every checkpoint in the round uses the same object
                // even after another worker replaces the field.
                ws = L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws;

                check = 0;

                // Strides tile the arrays exactly because t_count is strideSize times strideCount;
                // with size 50 and count 4, off is 0, 50, 100 and 150, and the checkpoint targets
                // are 4, 8, 12 and 16.
                for (int off = 0; off < t_count; off+=s_size) {
                    evbelix_stride_actor1(off, off+s_size);
                    // The target grows by 4 per stride, the same as the party count given to
                    // WorkerSync.
                    check += 4;
                    ws.awaitCheckpoint(check);
                }

                // The stopping value is the one copied into this round's WorkerSync, so every
                // worker in the round makes the same choice here.
                if (ws.stopping) {
                    // On the last round the results are judged and recorded but not cleared, since
                    // no further round follows.
                    evbelix_ni_consume_final(counter, ss, rs, s, t_count, 0);
                    return counter;
                }

                // Judges, records and resets this worker's quarter, so the next round starts each
                // pair from null fields.
                evbelix_consume_reinit(counter, ss, rs, s, t_count, 0);

                // Only the worker whose tryStartUpdate succeeds installs the next WorkerSync,
                // carrying the current control.stopping value.
                if (ws.tryStartUpdate()) {
                    L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old sync after the possible swap, including
                // workers that did not install the new one.
                ws.postUpdate();
            }

        }

        /**
         * Runs actor1 on pairs start through end - 1; end never exceeds t_count because strides
         * tile the arrays.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test [] ss = this.ss;
            LLLL_Result [] rs = this.rs;

            for (int t = start; t < end; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
                LLLL_Result r = rs[t];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        /**
         * Releases the arrays and instance slot once the runner no longer needs them.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.s = null;
        }
    }

    /**
     * Worker for actor2, with affinity slot 1 and result slice 1; its round logic matches the
     * actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        L1_S1__L1_S2__S1__S2_Test s;

        public EvbelixThread_actor2(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        @SuppressWarnings("CachedNumberConstructorCall")
        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int t_count = config.strideSize * config.strideCount;
            int s_size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            WorkerSync ws;

            int check = 0;

            while (true) {
                ws = L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws;

                check = 0;

                for (int off = 0; off < t_count; off+=s_size) {
                    evbelix_stride_actor2(off, off+s_size);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, t_count, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, t_count, 1);

                if (ws.tryStartUpdate()) {
                    L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

        }

        /**
         * Runs actor2 on each pair in the stride range, with the pair's result object.
         */
        private void evbelix_stride_actor2(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test [] ss = this.ss;
            LLLL_Result [] rs = this.rs;

            for (int t = start; t < end; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
                LLLL_Result r = rs[t];
                int trap = r.evbelix_trap;
                s.actor2(r);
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
     * Worker for actor3, with affinity slot 2 and result slice 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        L1_S1__L1_S2__S1__S2_Test s;

        public EvbelixThread_actor3(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        @SuppressWarnings("CachedNumberConstructorCall")
        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int t_count = config.strideSize * config.strideCount;
            int s_size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            WorkerSync ws;

            int check = 0;

            while (true) {
                ws = L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws;

                check = 0;

                for (int off = 0; off < t_count; off+=s_size) {
                    evbelix_stride_actor3(off, off+s_size);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, t_count, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, t_count, 2);

                if (ws.tryStartUpdate()) {
                    L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

        }

        /**
         * actor3 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor3(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test [] ss = this.ss;
            LLLL_Result [] rs = this.rs;

            for (int t = start; t < end; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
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
     * Worker for actor4, with affinity slot 3 and result slice 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__L1_S2__S1__S2_Test [] ss;
        LLLL_Result [] rs;
        L1_S1__L1_S2__S1__S2_Test s;

        public EvbelixThread_actor4(L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        @SuppressWarnings("CachedNumberConstructorCall")
        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int t_count = config.strideSize * config.strideCount;
            int s_size = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            WorkerSync ws;

            int check = 0;

            while (true) {
                ws = L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws;

                check = 0;

                for (int off = 0; off < t_count; off+=s_size) {
                    evbelix_stride_actor4(off, off+s_size);
                    check += 4;
                    ws.awaitCheckpoint(check);
                }

                if (ws.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, t_count, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, s, t_count, 3);

                if (ws.tryStartUpdate()) {
                    L1_S1__L1_S2__S1__S2_Test_jcstress.this.ws = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                ws.postUpdate();
            }

        }

        /**
         * actor4 takes no result, so only ss is indexed here.
         */
        private void evbelix_stride_actor4(int start, int end) {
            L1_S1__L1_S2__S1__S2_Test [] ss = this.ss;
            LLLL_Result [] rs = this.rs;

            for (int t = start; t < end; t++) {
                L1_S1__L1_S2__S1__S2_Test s = ss[t];
                s.actor4();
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
     * Final-round consumer: runs arbiter on and records each pair in slice a without resetting any
     * fields.
     */
    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s, int t_count, int a) {
        // Same slice split as evbelix_consume_reinit, so every index is recorded by exactly one
        // worker.
        int start = a * t_count / 4;
        // For t_count 10 the slices are 0 to 2, 2 to 5, 5 to 7 and 7 to 10; each slice's end
        // equals the next slice's start, and slice 3 ends at t_count.
        int end = (a+1) * t_count / 4;
        for (int t = start; t < end; t++) {
            LLLL_Result r = rs[t];
            ss[t].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Per-round consumer for slice a, using the same bounds as the final consumer; a must be 0 to
     * 3.
     */
    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1__L1_S2__S1__S2_Test [] ss, LLLL_Result [] rs, L1_S1__L1_S2__S1__S2_Test s, int t_count, int a) {
        int start = a * t_count / 4;
        int end = (a+1) * t_count / 4;
        for (int t = start; t < end; t++) {
            LLLL_Result r = rs[t];
            L1_S1__L1_S2__S1__S2_Test s0 = ss[t];
            // arbiter must run before the fields are cleared, because it reads the state the
            // actors left behind.
            s0.arbiter(r);
            // Clears x1 and x2 so the next round's actors start from null references.
            s0.x1 = null; s0.x2 = null;
            // The result is recorded before its fields are cleared, so the counter sees the values
            // from this round.
            counter.record(r, 1);
            // Clears all four result slots so that values from this round cannot leak into the
            // next round's outcome.
            r.r1 = null; r.r2 = null; r.r3 = null; r.r4 = null;
        }
    }
}
