/*
 * Drives a four-actor concurrency test over S1__S1__S1_L2__S1_S2_Test states and counts the
 * III_Result outcomes in Counter instances. A sanity pass first runs each actor once on a single
 * state and rethrows failures. It then hands config a TestResourceEstimator, which times and
 * measures allocation of one concurrent run over an array of states. The main run allocates
 * strideSize * strideCount states and results and starts four CounterThread workers, each calling
 * one actor method over every state stride by stride, then sleeps config.time milliseconds before
 * setting control.stopping. Workers share a WorkerSync that is replaced after each round; after
 * each round every worker applies the arbiter to its quarter, records the results and resets the
 * fields, until a WorkerSync carrying the stop flag ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Runner for a test in which actor3 and the arbiter take an III_Result; actor1, actor2 and actor4
 * take no result argument.
 */
public final class S1__S1__S1_L2__S1_S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.III_Result> {
    /**
     * Shared by the four main workers and internalRun, and replaced by a worker after each round;
     * volatile so a replacement written by one worker is seen by the others when they read it at
     * the start of their next round.
     */
    volatile WorkerSync workerSync;

    public S1__S1__S1_L2__S1_S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-state API check runs before stride-count estimation, so an exception from any
     * actor in the API check propagates out and estimation never starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once against the shared state s; internalRun reads only s, and r is held but not
     * passed to actor1.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor1(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        /**
         * Drops the references so the state and result can be collected; evbelix_sanityCheck_API
         * calls it only after the join and the throwable check.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same shape as the actor1 API-check thread but invokes actor2 on s.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor2(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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

    /**
     * Differs from the other API-check threads in passing the result r to actor3, the only actor
     * method here that takes a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor3(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Invokes actor4 on s with no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        S1__S1__S1_L2__S1_S2_Test t;
        S1__S1__S1_L2__S1_S2_Test s;
        org.openjdk.evbelix.infra.results.III_Result r;

        public EvbelixThread_APICheck_actor4(S1__S1__S1_L2__S1_S2_Test t, S1__S1__S1_L2__S1_S2_Test s, org.openjdk.evbelix.infra.results.III_Result r) {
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
     * Creates a single test state and result, runs each actor once on its own
     * thread, rethrows any actor failure, then applies the arbiter and records the result.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        S1__S1__S1_L2__S1_S2_Test s = new S1__S1__S1_L2__S1_S2_Test();
        org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
        // t is passed as null; all four threads get the same s and r, so the actors race on one
        // state.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // All four threads start before any join, so the actors can run concurrently on the one
        // state.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        }
        actor1.purge();
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        }
        actor2.purge();
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        }
        actor3.purge();
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        }
        actor4.purge();
        // Runs only after all four joins returned without a throwable, so thread termination
        // ordering makes every actor's writes to s and r visible to the arbiter; the single
        // outcome is recorded with count 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on each of the first size states in turn and reports, as its long result, the
     * difference between two AllocProfileSupport.getAllocatedBytes() readings taken around that
     * loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            // size must not exceed ss.length or the loop throws ArrayIndexOutOfBoundsException;
            // size 0 makes no actor calls and reports only the difference of the two readings.
            for (int i = 0; i < size; i++) {
                ss[i].actor1();
            }
        }

        /**
         * Clears the arrays but keeps size; TestResourceEstimator calls it after reading result().
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource-check thread, calling actor2 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Passes rs[i] to actor3 for each index, so rs must hold at least size results.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3(rs[i]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Mirror of the actor1 resource-check thread, calling actor4 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return (org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before);
        }

        private void evbelix_check_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Resource estimator for stride count adjustment.
     * Allocates test instances, runs actors concurrently to completion, records results,
     * and adds the allocated bytes and elapsed time to the given accumulators.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Receives one record per state from every estimation run, so estimation outcomes are
         * added to the same counter the sanity check was given.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) {
            this.counter = counter;
        }

        /**
         * resources[0] accumulates allocated bytes and resources[1] elapsed nanoseconds; values
         * are added rather than assigned, so the caller sees totals over several runs, and the
         * array needs at least two elements.
         */
        @Override
        public void runWith(int size, long[] resources) {
            // Time and allocation baselines are taken before the arrays are built, so creating
            // size states and results is counted; size 1000 builds 1000 of each before any actor
            // runs.
            long startTime = System.nanoTime();
            long startSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            S1__S1__S1_L2__S1_S2_Test[] ss = new S1__S1__S1_L2__S1_S2_Test[size];
            org.openjdk.evbelix.infra.results.III_Result[] rs = new org.openjdk.evbelix.infra.results.III_Result[size];
            for (int i = 0; i < size; i++) {
                S1__S1__S1_L2__S1_S2_Test s = new S1__S1__S1_L2__S1_S2_Test();
                org.openjdk.evbelix.infra.results.III_Result r = new org.openjdk.evbelix.infra.results.III_Result();
                rs[i] = r;
                ss[i] = s;
            }
            // All four threads share ss and rs, so index i is hit by actor1 through actor4
            // concurrently, as in the main run.
            EvbelixThread_ResourceCheck_actor1 actorThread1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            EvbelixThread_ResourceCheck_actor2 actorThread2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            EvbelixThread_ResourceCheck_actor3 actorThread3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            EvbelixThread_ResourceCheck_actor4 actorThread4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            actorThread1.start();
            actorThread2.start();
            actorThread3.start();
            actorThread4.start();
            // An interrupted join skips that thread's bytes and its purge, and estimation moves on
            // to the next thread instead of ending.
            try {
                actorThread1.join();
                resources[0] += actorThread1.result();
                actorThread1.purge();
            } catch (InterruptedException e) {
                // Something had interrupted the estimation.
            }
            try {
                actorThread2.join();
                resources[0] += actorThread2.result();
                actorThread2.purge();
            } catch (InterruptedException e) {
                // Something had interrupted the estimation.
            }
            try {
                actorThread3.join();
                resources[0] += actorThread3.result();
                actorThread3.purge();
            } catch (InterruptedException e) {
                // Something had interrupted the estimation.
            }
            try {
                actorThread4.join();
                resources[0] += actorThread4.result();
                actorThread4.purge();
            } catch (InterruptedException e) {
                // Something had interrupted the estimation.
            }
            // Comes after the four join blocks; when none was interrupted, each rs[i] holds every
            // actor's writes before the arbiter finalises it.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }
            long finalTime = System.nanoTime();
            long finalSize = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // Adds the difference of the two readings taken around the whole run on the estimating
            // thread, on top of the per-thread values added after each join; thread results of
            // 100, 100, 120 and 100 plus a run-wide difference of 5000 raise resources[0] by 5420.
            resources[0] += finalSize - startSize;
            // Elapsed time covers allocation, the concurrent run, the arbiter loop and recording.
            resources[1] += finalTime - startTime;
        }
    }

    /**
     * Lets the config adjust the stride count using a TestResourceEstimator.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> counter) throws Throwable {
        // The sizes passed to runWith are chosen inside config.adjustStrideCount; internalRun
        // later sizes its arrays from config.strideSize * config.strideCount.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Builds the shared arrays, starts the four workers, waits the configured time, raises
     * control.stopping and returns the threads without joining them; each worker's Counter comes
     * from its own internalRun.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> internalRun() {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        // One state and one result per slot: strideSize 50 and strideCount 4 give 200 of each,
        // walked by each worker as four strides of 50; the product is an int and must stay in int
        // range.
        ss = new S1__S1__S1_L2__S1_S2_Test[config.strideSize * config.strideCount];
        rs = new org.openjdk.evbelix.infra.results.III_Result[config.strideSize * config.strideCount];
        for (int i = 0; i < config.strideSize * config.strideCount; i++) {
            ss[i] = new S1__S1__S1_L2__S1_S2_Test();
            rs[i] = new org.openjdk.evbelix.infra.results.III_Result();
        }
        // Starts with stopping false and a party count of 4, one per worker; after this, only the
        // workers replace it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start; if it were still true, the first replacement
        // WorkerSync would carry it and the workers would stop after their second round.
        control.stopping = false;
        if (config.localAffinity) {
            // Any exception from the binding attempt is ignored and the run goes ahead unbound.
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Cannot do anything here
            }
        }
        ArrayList<CounterThread<org.openjdk.evbelix.infra.results.III_Result>> result = new ArrayList<>(4);
        // Each worker gets the same ss and rs and a null test; the test argument is only a scratch
        // local in the consume methods.
        result.add(new EvbelixThread_actor1(ss, rs, null));
        result.add(new EvbelixThread_actor2(ss, rs, null));
        result.add(new EvbelixThread_actor3(ss, rs, null));
        result.add(new EvbelixThread_actor4(ss, rs, null));
        for (CounterThread<org.openjdk.evbelix.infra.results.III_Result> t : result) t.start();
        // With time 0 or less there is no sleep and stopping is set at once; the workers still
        // finish a first round, because the initial WorkerSync was built with stopping false.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }
        // Workers never read control.stopping in their loops; it reaches them only when the next
        // replacement WorkerSync is built from it, so at least one more full round runs after this
        // write.
        control.stopping = true;
        return result;
    }

    /**
     * Final consumption of this thread's quarter of the results:
     * applies the arbiter and records each result.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter, S1__S1__S1_L2__S1_S2_Test[] t, org.openjdk.evbelix.infra.results.III_Result[] r, S1__S1__S1_L2__S1_S2_Test l_test, int size, int threadNum) {
        // Integer division splits uneven sizes without gaps or overlap because each end equals the
        // next begin: size 10 gives indexes 0..1, 2..4, 5..6 and 7..9 for threadNum 0 to 3; size *
        // 4 must fit in an int.
        int begin = (size * threadNum) / 4;
        int end = (size * (threadNum + 1)) / 4;
        for (int l_r_index = begin; l_r_index < end; l_r_index++) {
            org.openjdk.evbelix.infra.results.III_Result l_r = r[l_r_index];
            // l_test is reassigned from the array on every pass, so the value passed in is never
            // read.
            l_test = t[l_r_index];
            // Nothing is reset here, unlike evbelix_consume_reinit, since the loop that calls this
            // breaks right after it.
            l_test.arbiter(l_r);
            l_counter.record(l_r, 1);
        }
    }

    /**
     * Consumes this thread's quarter of the results, recording each one and
     * resetting the test state and result fields for the next round.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter, S1__S1__S1_L2__S1_S2_Test[] t, org.openjdk.evbelix.infra.results.III_Result[] r, S1__S1__S1_L2__S1_S2_Test l_test, int size, int threadNum) {
        // Uses the same quarter split as evbelix_ni_consume_final, so the four workers together
        // visit each index once per round.
        int begin = (size * threadNum) / 4;
        int end = (size * (threadNum + 1)) / 4;
        for (int l_r_index = begin; l_r_index < end; l_r_index++) {
            org.openjdk.evbelix.infra.results.III_Result l_r = r[l_r_index];
            l_test = t[l_r_index];
            // The arbiter must read the state before x1 and x2 are zeroed, and record must see r1,
            // r2 and r3 before they are cleared; swapping either pair would count reset values
            // instead of the round's outcome.
            l_test.arbiter(l_r);
            // Puts x1 and x2 back to 0 so the next round's actors start from zeroed state.
            l_test.x1 = 0;
            l_test.x2 = 0;
            l_counter.record(l_r, 1);
            // Zeroes the result slots before the next round's actor3 and arbiter write them.
            l_r.r1 = 0;
            l_r.r2 = 0;
            l_r.r3 = 0;
        }
    }

    /**
     * Inner class so it can read config, control and the shared workerSync of the enclosing
     * runner; runs actor1 over every state one stride at a time and returns the outcomes it
     * counted for quarter 0.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test test;

        public EvbelixThread_actor1(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1__S1_L2__S1_S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor1() {
            // Example: strideSize 3 and strideCount 2 give totalStride 6, strides [0,3) and [3,6),
            // and checkpoints 4 and 8 in every round.
            final int totalStride = config.strideSize * config.strideCount;
            final int pass = config.strideSize;
            int checkpoint;
            Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                // Worker 0 uses entry 0 of localAffinityMap and workers 1 to 3 use entries 1 to 3,
                // so the map needs at least four entries.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }
            wsLoop:
            while (true) {
                // Read once per round, so every checkpoint and the stop test in this round use the
                // same WorkerSync even after another worker has published its replacement.
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int l_stride = 0; l_stride < totalStride; l_stride += pass) {
                    evbelix_stride_actor1(l_stride, (l_stride + pass));
                    // Grows by 4 per stride, matching the 4 parties each WorkerSync is built with,
                    // and restarts at 0 for each new WorkerSync.
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stop flag comes from the WorkerSync this round used, not from
                // control.stopping directly.
                if (sync.stopping) {
                    // On the last round results are consumed without resetting, then the loop ends
                    // and the accumulated counter is returned.
                    evbelix_ni_consume_final(l_counter, ss, rs, test, totalStride, 0);
                    break wsLoop;
                }
                // Counts and resets quarter 0 for the next round; the other workers handle their
                // own quarters.
                evbelix_consume_reinit(l_counter, ss, rs, test, totalStride, 0);
                // Only a worker for which tryStartUpdate returns true builds the replacement,
                // copying control.stopping into it; the volatile write publishes it for the next
                // round.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate, including the one that built the replacement, and
                // it comes after that assignment.
                sync.postUpdate();
            }
            return l_counter;
        }

        /**
         * Executes one stride of actor1 operations,
         * calling actor1 on the tests from index 'from' up to 'to'.
         */
        private void evbelix_stride_actor1(int from, int to) {
            // The range is half-open: from 0 and to 3 calls actor1 on indexes 0, 1 and 2.
            S1__S1__S1_L2__S1_S2_Test[] l_ss = ss;
            org.openjdk.evbelix.infra.results.III_Result[] l_rs = rs;
            for (int l_i = from; l_i < to; l_i++) {
                l_ss[l_i].actor1();
            }
        }

        /**
         * Releases the shared arrays held by this worker once the runner is done with it.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            test = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, running actor2 and using affinity entry 1 and
     * result quarter 1.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test test;

        public EvbelixThread_actor2(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1__S1_L2__S1_S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor2() {
            final int totalStride = config.strideSize * config.strideCount;
            final int pass = config.strideSize;
            int checkpoint;
            Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }
            wsLoop:
            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int l_stride = 0; l_stride < totalStride; l_stride += pass) {
                    evbelix_stride_actor2(l_stride, (l_stride + pass));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(l_counter, ss, rs, test, totalStride, 1);
                    break wsLoop;
                }
                // The quarter index 1 must match this worker's place among the four, or some slots
                // would be consumed twice per round and others never.
                evbelix_consume_reinit(l_counter, ss, rs, test, totalStride, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return l_counter;
        }

        /**
         * Executes one stride of actor2 operations,
         * calling actor2 on the tests from index 'from' up to 'to'.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] l_ss = ss;
            org.openjdk.evbelix.infra.results.III_Result[] l_rs = rs;
            for (int l_i = from; l_i < to; l_i++) {
                l_ss[l_i].actor2();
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
     * Same round structure as the actor1 worker, running actor3 with each state's matching result
     * slot and using quarter 2.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test test;

        public EvbelixThread_actor3(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1__S1_L2__S1_S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor3() {
            final int totalStride = config.strideSize * config.strideCount;
            final int pass = config.strideSize;
            int checkpoint;
            Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }
            wsLoop:
            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int l_stride = 0; l_stride < totalStride; l_stride += pass) {
                    evbelix_stride_actor3(l_stride, (l_stride + pass));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(l_counter, ss, rs, test, totalStride, 2);
                    break wsLoop;
                }
                // Quarter 2 covers from size*2/4 up to size*3/4; for totalStride 10 that is
                // indexes 5 and 6.
                evbelix_consume_reinit(l_counter, ss, rs, test, totalStride, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return l_counter;
        }

        /**
         * Executes one stride of actor3 operations,
         * calling actor3 on the tests from index 'from' up to 'to'.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] l_ss = ss;
            org.openjdk.evbelix.infra.results.III_Result[] l_rs = rs;
            for (int l_i = from; l_i < to; l_i++) {
                // State and result come from the same index, so actor3 writes into rs[l_i], the
                // slot the arbiter and counter later read for that state.
                S1__S1__S1_L2__S1_S2_Test l_t = l_ss[l_i];
                org.openjdk.evbelix.infra.results.III_Result l_r = l_rs[l_i];
                int l_trap = l_r.evbelix_trap;               // trap handling
                l_t.actor3(l_r);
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
     * Same round structure as the actor1 worker, running actor4 with no result argument and using
     * quarter 3, the last of the four.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.III_Result> {
        S1__S1__S1_L2__S1_S2_Test[] ss;
        org.openjdk.evbelix.infra.results.III_Result[] rs;
        S1__S1__S1_L2__S1_S2_Test test;

        public EvbelixThread_actor4(S1__S1__S1_L2__S1_S2_Test[] ss, org.openjdk.evbelix.infra.results.III_Result[] rs, S1__S1__S1_L2__S1_S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<org.openjdk.evbelix.infra.results.III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<org.openjdk.evbelix.infra.results.III_Result> evbelix_iteration_actor4() {
            final int totalStride = config.strideSize * config.strideCount;
            final int pass = config.strideSize;
            int checkpoint;
            Counter<org.openjdk.evbelix.infra.results.III_Result> l_counter = new Counter<>();
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }
            wsLoop:
            while (true) {
                WorkerSync sync = workerSync;
                checkpoint = 0;
                for (int l_stride = 0; l_stride < totalStride; l_stride += pass) {
                    evbelix_stride_actor4(l_stride, (l_stride + pass));
                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(l_counter, ss, rs, test, totalStride, 3);
                    break wsLoop;
                }
                // threadNum 3 takes the tail quarter, whose end size*4/4 equals totalStride, so
                // the last index is always covered.
                evbelix_consume_reinit(l_counter, ss, rs, test, totalStride, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return l_counter;
        }

        /**
         * Executes one stride of actor4 operations,
         * calling actor4 on the tests from index 'from' up to 'to'.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1__S1_L2__S1_S2_Test[] l_ss = ss;
            org.openjdk.evbelix.infra.results.III_Result[] l_rs = rs;
            // Half-open range like the other strides: from 3 and to 6 calls actor4 on indexes 3, 4
            // and 5.
            for (int l_i = from; l_i < to; l_i++) {
                l_ss[l_i].actor4();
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
