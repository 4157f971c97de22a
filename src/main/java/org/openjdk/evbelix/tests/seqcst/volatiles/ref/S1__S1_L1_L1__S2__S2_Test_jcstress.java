/*
 * Runs four concurrent actor methods against many separate S1__S1_L1_L1__S2__S2_Test instances and
 * counts each instance's LLLL_Result outcome. sanityCheck first runs one instance with four fresh
 * threads. It then hands config.adjustStrideCount an estimator that runs rCount instances and
 * accumulates allocated bytes and elapsed nanoseconds. internalRun builds strideSize * strideCount
 * instance/result pairs, starts four CounterThread workers over those shared arrays, sleeps
 * config.time milliseconds and then sets control.stopping. Each worker calls its own actor on
 * every instance, stride by stride, meeting the others at WorkerSync checkpoints; after each round
 * it arbitrates and records its own quarter of the arrays, then either returns its counter or
 * resets that quarter and moves to a fresh WorkerSync. Of the four actor methods, only actor2 is
 * ever passed the result object; the arbiter receives it afterwards.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class S1__S1_L1_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLL_Result> {



    /**
     * Shared by the four workers and replaced after every round by the one worker whose
     * tryStartUpdate succeeds. Being volatile, a new reference written by that worker is visible
     * to the others when they read the field at the top of their next round.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1_L1_L1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the one-instance API check before the resource check, so an actor that throws aborts
     * sanityCheck before any estimation starts.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the instance passed as s; actor1 takes no result, so r is kept only so
     * that purge can drop it along with the other references.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test holder;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;


        public EvbelixThread_APICheck_actor1(S1__S1_L1_L1__S2__S2_Test holder, S1__S1_L1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.holder = holder;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Any throwable escaping here is what evbelix_sanityCheck_API later reads through
            // throwable() and rethrows.
            s.actor1();
        }

        @Override
        public void purge() {
            this.holder = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but the call passes r, since actor2 is the only actor
     * that writes into the result during the run.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test holder;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;


        public EvbelixThread_APICheck_actor2(S1__S1_L1_L1__S2__S2_Test holder, S1__S1_L1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.holder = holder;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            this.holder = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor3 once on s; like actor1 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test holder;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;


        public EvbelixThread_APICheck_actor3(S1__S1_L1_L1__S2__S2_Test holder, S1__S1_L1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.holder = holder;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            this.holder = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs actor4 once on s; r is held only so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test holder;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;
        org.openjdk.evbelix.infra.results.LLLL_Result r;


        public EvbelixThread_APICheck_actor4(S1__S1_L1_L1__S2__S2_Test holder, S1__S1_L1_L1__S2__S2_Test s, org.openjdk.evbelix.infra.results.LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.holder = holder;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            this.holder = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Exercises all four actors against a single instance and a single result, recording one
     * outcome. Holder is passed as null; the threads use only s and r.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test test = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test();
        org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor1(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor2(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor3(null, test, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_APICheck_actor4(null, test, r);
        // All four threads are started before any join, so the actors can really overlap on the
        // one shared instance.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        actor1.join();
        // Threads are joined in order 1 to 4. The first one found with a throwable ends the check
        // with that throwable, and any later threads are then left unjoined and unpurged.
        if (actor1.throwable() != null) {
            throw actor1.throwable();
        } else {
            actor1.purge();
        }
        actor2.join();
        if (actor2.throwable() != null) {
            throw actor2.throwable();
        } else {
            actor2.purge();
        }
        actor3.join();
        if (actor3.throwable() != null) {
            throw actor3.throwable();
        } else {
            actor3.purge();
        }
        actor4.join();
        if (actor4.throwable() != null) {
            throw actor4.throwable();
        } else {
            actor4.purge();
        }
        // The arbiter runs only after all four joins, so every actor write has a happens-before
        // edge to it through Thread.join.
        test.arbiter(r);
        // One recorded sample, with a count of 1, goes into the same counter that sanityCheck
        // received.
        counter.record(r, 1L);
    }

    /**
     * Resource-check thread for actor1. Its long result is the change in
     * AllocProfileSupport.getAllocatedBytes measured around the actor loop, as read on this
     * thread.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The readings bracket only the actor loop, so thread start-up and construction are
            // not counted in the result.
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        /**
         * Calls actor1 on entries 0 to size-1, so ss must hold at least size elements. rs is not
         * touched, because actor1 takes no result.
         */
        private void evbelix_check_actor1(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Only the arrays are dropped so the instances can be collected; size is a plain int and
         * needs no clearing.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;

        }
    }

    /**
     * Resource-check thread for actor2. It differs from the other three only in passing rs[c] into
     * each call, so rs must also hold at least size entries.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        /**
         * The returned figure is the allocation seen across the loop that calls actor2 with
         * results.
         */
        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor2(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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

    /**
     * Resource-check thread for actor3, measuring allocation across size calls to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor3(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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

    /**
     * Resource-check thread for actor4, built the same way as the actor1 and actor3 threads.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long before = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - before;
        }

        private void evbelix_check_actor4(S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, int size) {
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
     * Passed to config.adjustStrideCount, which calls runWith with a candidate instance count.
     * runWith adds to bytes[0] (allocated bytes) and bytes[1] (elapsed nanoseconds) and never
     * resets them, so the caller must supply an array of at least two elements and can sum several
     * runs into it.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {
        /**
         * Each run records its rCount outcomes here, so estimation runs add samples to the same
         * counter as the API check.
         */
        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int rCount, long[] bytes) {
            // The time and allocation baselines are taken before the arrays are built, so setup
            // cost is part of both totals.
            long start = System.nanoTime();
            long spaceBefore = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[rCount];
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[rCount];
            // Each slot gets its own fresh instance and result. With rCount of 0 the arrays are
            // empty, every actor loop does nothing, and only overhead is measured.
            for (int c = 0; c < rCount; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test();
                org.openjdk.evbelix.infra.results.LLLL_Result r = new org.openjdk.evbelix.infra.results.LLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread actor1 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor1(ss, rs, rCount);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor2(ss, rs, rCount);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor3(ss, rs, rCount);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_ResourceCheck_actor4(ss, rs, rCount);
            // All four threads start before the first join so they run at the same time, as in the
            // real run.
            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();
            // Each actor's own allocation is added to bytes[0] as its thread is joined. For
            // example, per-thread figures of 0, 16, 0 and 0 plus a main-thread delta of 4096 raise
            // bytes[0] by 4112 in total.
            try {
                actor1.join();
                bytes[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor2.join();
                bytes[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor3.join();
                bytes[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                actor4.join();
                bytes[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Arbitration waits until every actor thread has been joined, and recording waits
            // until every slot is arbitrated.
            for (int c = 0; c < rCount; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < rCount; c++) {
                counter.record(rs[c], 1L);
            }

            long end = System.nanoTime();
            long spaceAfter = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // This delta is this thread's own allocation across setup, joins, arbitration and
            // recording. It is added on top of the per-actor figures already summed above.
            bytes[0] += spaceAfter - spaceBefore;
            bytes[1] += end - start;
        }
    }
    /**
     * The estimator records into the counter passed to sanityCheck, so every outcome produced
     * during stride adjustment lands there.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.TestResourceEstimator(counter));
    }


    /**
     * Returns the four worker threads while they may still be running. Their counters are the
     * values returned by their internalRun once each worker sees a stopping WorkerSync.
     */
    @Override
    public ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> internalRun() {
        // Total number of instance/result pairs each round covers. For example, strideSize 256 and
        // strideCount 40 give 10240 pairs, and each worker arbitrates 2560 of them per round.
        int strides = config.strideSize * config.strideCount;
        // initialize state!
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[strides];
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLL_Result[strides];
        for (int c = 0; c < strides; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLL_Result();
        }
        // The first sync is built with stopping false and four parties, one for each worker added
        // below.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the threads start, so a stop flag left set by an earlier run does not
        // reach the first replacement sync.
        control.stopping = false;
        if (config.localAffinity) {
            // This binds the runner thread itself, and any exception from tryBind is swallowed so
            // the run goes on unbound; each worker binds to its own CPU later.
            try { org.openjdk.evbelix.os.AffinitySupport.tryBind();} catch (Exception e) {};
        }

        ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result>> threads = new ArrayList<>(4);
        // The workers receive the shared arrays and a null s; each one takes the actor index
        // matching its class, from 0 to 3.
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_actor3(ss, rs, null));
        threads.add(new org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test_jcstress.EvbelixThread_actor4(ss, rs, null));
        for (org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> thread : threads) {
            thread.start();
        }
        // A time of 0 or less skips the sleep, so stopping is raised right away and the workers
        // still finish the rounds in progress.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // continue
            }
        }
        // Workers never read control.stopping directly. It reaches them only when a worker builds
        // the next WorkerSync from it, so they return at the end of the first round whose sync was
        // created after this write became visible to that worker.
        control.stopping = true;

        return threads;
    }





/**
 * Final round only: arbitrates and records the indices from ownedSlot*strides/4 up to
 * (ownedSlot+1)*strides/4, with no reset, since the state is not reused. With strides = 10 the
 * slots get 0–1, 2–4, 5–6 and 7–9; each upper bound is the next slot's lower bound, so integer
 * division leaves no gaps or overlaps.
 */
public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s, int strides, int ownedSlot) {
    int ownedBatch = ownedSlot * strides / 4;
    int batchBound = (ownedSlot + 1) * strides / 4;
    for (int index = ownedBatch; index < batchBound; index++) {
                    org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];

                    ss[index].arbiter(r);

                    counter.record(r, 1L);
                }



}
/**
 * Used between rounds: consumes the same quarter as the final pass, then returns each instance and
 * result in that quarter to null fields for the next round.
 */
public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s, int strides, int ownedSlot) {
    // Same partition as evbelix_ni_consume_final, so in any round the four workers consume
    // disjoint index ranges.
    int ownedBatch = ownedSlot * strides / 4;
    int batchBound = (ownedSlot + 1) * strides / 4;
    for (int index = ownedBatch; index < batchBound; index++) {
                    org.openjdk.evbelix.infra.results.LLLL_Result r = rs[index];

                    org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test ls = ss[index];
                    // Arbitration must come before x1 and x2 are cleared, because it reads the
                    // state the actors left behind.
                    ls.arbiter(r);
                    ls.x1 = null;
                    ls.x2 = null;

                    // Recording happens before r1 to r4 are nulled, so the record call sees the
                    // fully arbitrated result.
                    counter.record(r, 1L);
                    r.r1 = null;
                    r.r2 = null;
                    r.r3 = null;
                    r.r4 = null;
                }






}
    /**
     * Worker for actor1. It is an inner class so it can read the enclosing runner's config,
     * control and workerSync, and it uses slot 0 both for affinity and for its quarter of the
     * arrays.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor1();

        }

        /**
         * Repeats rounds until a round ends under a stopping sync. Each round calls actor1 on
         * every instance, stride by stride, then consumes slot 0's quarter. The returned counter
         * holds that quarter's outcomes over all rounds.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor1() {
            int strides = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                // Binds this worker to localAffinityMap[0]; the other workers use entries 1, 2 and
                // 3, so the map needs at least four entries.
                org.openjdk.evbelix.os.AffinitySupport.bind(S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[0]);
            }

            while (true) {
                // The sync is read once per round into a local, so every checkpoint and the stop
                // check in this round use the same object, even after another worker swaps the
                // field.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync;
                int checkpointCount = 0;
                // After each stride the running total passed to awaitCheckpoint grows by 4,
                // matching the four parties of the sync. With strideCount 3 the worker passes 4, 8
                // and then 12.
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    checkpointCount += 4;
                    sync.awaitCheckpoint(checkpointCount);
                }
                // Checked only after the whole round, so a round is always completed before the
                // worker returns.
                if (sync.stopping) {

                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 0);

                    return counter;
                }

                // Only slot 0's quarter is reset here, and the other three workers reset theirs,
                // so after everyone passes this point the whole array is ready for the next round.
                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 0);

                // Only the worker whose tryStartUpdate succeeds builds the replacement sync,
                // carrying over the current control.stopping value. Every worker, the winner
                // included, then calls postUpdate on the old sync before starting its next round.
                if (sync.tryStartUpdate()) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);

                }
                sync.postUpdate();
            }
        }

        /**
         * Fields are copied into locals before the loop, and actor1 runs on indices from to to-1
         * without touching the result array.
         */
        private void evbelix_stride_actor1(int from, int to) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor1();
            }
        }



        /**
         * Drops the arrays and s so the thread object no longer keeps the test state reachable
         * once its counter has been collected.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;




            s = null;
        }
    }

/**
 * Worker for actor2, using slot 1 for affinity and for its quarter; it is the only worker whose
 * actor writes into the results during a round.
 */
public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor2();

        }

        /**
         * Same round and checkpoint protocol as actor1, with affinity entry 1 and partition slot
         * 1, so it consumes the second quarter of the indices.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor2() {
            int strides = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync;
                int checkpointCount = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    checkpointCount += 4;
                    sync.awaitCheckpoint(checkpointCount);
                }
                if (sync.stopping) {

                    // Slot 1 final pass: with strides = 10 this worker arbitrates and records
                    // indices 2 to 4.
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 1);

                    return counter;
                }

                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 1);

                if (sync.tryStartUpdate()) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);

                }
                sync.postUpdate();
            }
        }

        /**
         * For each index in from to to-1, pairs the instance with the result at the same index, so
         * ss[c] and rs[c] always refer to the same trial.
         */
        private void evbelix_stride_actor2(int from, int to) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                S1__S1_L1_L1__S2__S2_Test s = ss[c];
                org.openjdk.evbelix.infra.results.LLLL_Result r = rs[c];
                int alloc = r.evbelix_trap;
                            s.actor2(r);
            }
        }



        @Override
        public void purge() {
            ss = null;
            rs = null;




            s = null;
        }
    }

/**
 * Worker for actor3, using slot 2 for affinity and for its quarter of the arrays.
 */
public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor3();

        }

        /**
         * Same protocol as the other workers, with affinity entry 2 and partition slot 2.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor3() {
            int strides = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync;
                int checkpointCount = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    checkpointCount += 4;
                    sync.awaitCheckpoint(checkpointCount);
                }
                if (sync.stopping) {

                    // Slot 2 final pass: with strides = 10 this covers indices 5 and 6.
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 2);

                    return counter;
                }

                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 2);

                if (sync.tryStartUpdate()) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);

                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor3 over the stride; like actor1 and actor4 it reads only the instance array.
         */
        private void evbelix_stride_actor3(int from, int to) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor3();
            }
        }



        @Override
        public void purge() {
            ss = null;
            rs = null;




            s = null;
        }
    }

/**
 * Worker for actor4, using slot 3 for affinity and for the last quarter, which runs up to strides
 * exactly.
 */
public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLL_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test[] ss, org.openjdk.evbelix.infra.results.LLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.S1__S1_L1_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> internalRun() {

            return evbelix_iteration_actor4();

        }

        /**
         * Same protocol as the other workers, with affinity entry 3 and partition slot 3.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> evbelix_iteration_actor4() {
            int strides = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize * S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideCount;
            int stride = S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLL_Result> counter = new org.openjdk.evbelix.util.Counter<>();
            if (S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.localAffinityMap[3]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync;
                int checkpointCount = 0;
                for (int base = 0; base < strides; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    checkpointCount += 4;
                    sync.awaitCheckpoint(checkpointCount);
                }
                if (sync.stopping) {

                    // Slot 3's bound is 4*strides/4, which equals strides, so this final pass
                    // always ends at the last index. With strides = 10 it covers indices 7 to 9.
                    S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_ni_consume_final(counter, ss, rs, null, strides, 3);

                    return counter;
                }

                S1__S1_L1_L1__S2__S2_Test_jcstress.evbelix_consume_reinit(counter, ss, rs, null, strides, 3);

                if (sync.tryStartUpdate()) {
                    S1__S1_L1_L1__S2__S2_Test_jcstress.this.workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(S1__S1_L1_L1__S2__S2_Test_jcstress.this.control.stopping, 4, S1__S1_L1_L1__S2__S2_Test_jcstress.this.config.spinLoopStyle);

                }
                sync.postUpdate();
            }
        }

        /**
         * Runs actor4 over indices from to to-1; the caller passes base and base + stride, so the
         * last call ends at strides.
         */
        private void evbelix_stride_actor4(int from, int to) {
            S1__S1_L1_L1__S2__S2_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                ss[c].actor4();
            }
        }



        /**
         * Clears the same references as the other workers' purge methods.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;




            s = null;
        }
    }

}
