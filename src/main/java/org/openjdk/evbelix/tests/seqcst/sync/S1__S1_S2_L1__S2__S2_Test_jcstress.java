/*
 * Runs a four-actor stress test on the test class, first as a sanity check and then as a timed
 * run. sanityCheck drives one instance through all four actors on separate threads, then lets the
 * resource estimator run batches of instances. internalRun allocates strideSize*strideCount
 * instances and results, starts four worker threads and sleeps for config.time before raising
 * control.stopping. Each worker runs its actor over every instance stride by stride and waits at a
 * shared WorkerSync checkpoint after each stride. It then arbitrates, records and resets its own
 * quarter of the slots, and loops until the WorkerSync it used carries the stopping flag.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import org.openjdk.evbelix.infra.results.III_Result;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * The outer instance holds the config, the control flags and the current WorkerSync that the
 * non-static worker classes below read while they run.
 */
public final class S1__S1_S2_L1__S2__S2_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<III_Result> {

    /**
     * Volatile because workers read it at the start of every pass, and whichever worker wins
     * tryStartUpdate replaces it while the others may be reading it.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public S1__S1_S2_L1__S2__S2_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    /**
     * Runs the single-instance API check first, so a failing actor is rethrown before any resource
     * estimation or stride count adjustment takes place.
     */
    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Sanity-check thread that calls actor1 once on the shared instance; the t field is never read
     * in internalRun, and the caller always passes null for it.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 check thread, but passes the shared result object, which is the only
     * actor here that takes the result.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        III_Result r;
        public EvbelixThread_APICheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test t, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, III_Result r) {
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
     * Runs each actor once, concurrently, on one fresh instance and one result, then records the
     * arbiter's verdict with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test();
        III_Result r = new III_Result();
        
        // All four threads share the same s and r, so the actors race on one instance just as they
        // do on each slot in the real run.
        org.openjdk.evbelix.infra.runners.VoidThread actor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        org.openjdk.evbelix.infra.runners.VoidThread actor4 = new EvbelixThread_APICheck_actor4(null, s, r);
        // Every thread is started before any join, so the actors can overlap instead of running
        // one after another.
        actor1.start();
        actor2.start();
        actor3.start();
        actor4.start();
        // Joins in actor order and rethrows the first failure it finds, so a later actor's
        // exception is only reported if the earlier ones finished cleanly; purge drops each
        // thread's references once it is done.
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

        // The arbiter runs only after all four joins, and Thread.join makes every actor's writes
        // visible to this thread.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Estimator worker for actor1 that runs the actor over cnt prepared instances and returns the
     * bytes allocated during that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int cnt;
        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }
        @Override
        public long internalRun() {
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Touches only indices 0 to cnt-1, so the arrays must hold at least cnt elements, as
         * runWith guarantees.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
                ss[i].actor1();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator worker for actor2; like the other check threads, except that each call gets the
     * matching rs[i] result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int cnt;
        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }
        @Override
        public long internalRun() {
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
                // Slot i of ss is always paired with slot i of rs, which is the pairing the
                // arbiter later sees.
                ss[i].actor2(rs[i]);
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator worker for actor3, the same shape as actor1 but calling actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int cnt;
        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }
        @Override
        public long internalRun() {
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
                ss[i].actor3();
            }
        }
        
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    /**
     * Estimator worker for actor4, the same shape as actor1 but calling actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        int cnt;
        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.cnt = cnt;
        }
        @Override
        public long internalRun() {
            long alloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, cnt);
            return org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, int cnt) {
            for (int i = 0; i < cnt; i++) {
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
     * Lets the config measure how much memory and time a batch of cnt test instances costs;
     * verdicts produced along the way go into the same counter as the API check.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<III_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<III_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to bytes[0] the allocation of all four workers plus the whole batch as measured on
         * this thread, and adds to bytes[1] the elapsed nanoseconds; both are accumulated, never
         * reset, so repeated calls sum up.
         */
        @Override
        public void runWith(int cnt, long[] bytes) {
            long startTime = System.nanoTime();
            long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // A fresh instance and result per slot; with cnt 0 the arrays are empty, the workers
            // do nothing and only the timing and allocation of the setup are added.
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[cnt];
            III_Result[] rs = new III_Result[cnt];
            for (int c = 0; c < cnt; c++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test();
                III_Result r = new III_Result();
                rs[c] = r;
                ss[c] = s;
            }            

            // Each worker gets the same arrays, so all four actors run over every slot, one full
            // actor set per instance.
            org.openjdk.evbelix.infra.runners.LongThread actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, cnt);
            org.openjdk.evbelix.infra.runners.LongThread actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, cnt);

            actor1.start();
            actor2.start();
            actor3.start();
            actor4.start();

            // An interrupted join skips that worker's byte count and its purge but does not stop
            // the estimate; the arbiter loop still runs afterwards.
            try {
                actor1.join();
                bytes[0] += actor1.result();
                actor1.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor2.join();
                bytes[0] += actor2.result();
                actor2.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor3.join();
                bytes[0] += actor3.result();
                actor3.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            try {
                actor4.join();
                bytes[0] += actor4.result();
                actor4.purge();
            } catch (InterruptedException e) {
                // Ignore
            }
            
            // Arbitration waits until every worker has been joined, so each result reflects all
            // four actors' effects on its instance.
            for (int c = 0; c < cnt; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Every slot is recorded once with weight 1, so a batch of cnt adds exactly cnt
            // observations to the counter.
            for (int c = 0; c < cnt; c++) {
                counter.record(rs[c], 1);
            }            

            long endTime = System.nanoTime();
            long endBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // This delta covers the allocations made on this thread, including the arrays and
            // instances built above, on top of the per-worker sums already added.
            bytes[0] += (endBytes - startBytes);
            bytes[1] += (endTime - startTime);
        }
    }

    /**
     * Hands the estimator to the config, which decides from its measurements how many strides the
     * timed run will use.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<III_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /**
     * Prepares the shared arrays, starts the four workers and returns them still running once the
     * time budget is spent; the caller must collect their counters.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> internalRun() {
        // Total slot count; for example strideSize 100 and strideCount 3 give 300 slots, walked in
        // strides of 100 by every worker.
        int strideSize = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[strideSize];
        III_Result[] rs = new III_Result[strideSize];
        for (int t = 0; t < strideSize; t++) {
            ss[t] = new org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test();
            rs[t] = new III_Result();
        }
        // The first WorkerSync is built with stopping false, so the first pass never ends the run,
        // even when config.time is zero.
        org.openjdk.evbelix.infra.runners.WorkerSync sync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 4, config.spinLoopStyle);
        workerSync = sync;
        // Cleared before the workers start; later WorkerSyncs copy this flag when they are
        // created, which is how the stop request reaches the workers.
        control.stopping = false;

        // A failed bind on this thread is ignored and the run continues unbound; the workers below
        // bind themselves separately.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // Binding failed, run unbound
            }
        }

        // Workers get null for the single-instance field; they work only on the slot arrays.
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<III_Result>>(4);
        
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        // All workers start before the sleep, so the sleep measures how long they run.
        for (org.openjdk.evbelix.infra.runners.CounterThread<III_Result> t : threads) {
            t.start();
        }

        // A non-positive time skips the sleep, so stopping is raised at once and the workers
        // finish after the pass that follows.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Supposed to wake up
            }
        }
        // Workers only see this through the next WorkerSync that one of them creates, so each
        // worker completes at least one more full pass before it stops.
        control.stopping = true;
        return threads;
    }


    /**
     * Final pass only: arbitrates and records this actor's quarter of the slots without resetting
     * them, since no pass follows.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, int strideSize, int actor) {
        // Integer division splits the slots into four adjoining ranges; for strideSize 10 the
        // ranges are 0-2, 2-5, 5-7 and 7-10, so every slot is handled exactly once even when the
        // count is not a multiple of 4.
        int from = actor * strideSize / 4;
        int to = (actor + 1) * strideSize / 4;
        for (int index = from; index < to; index++) {
            III_Result r = rs[index];
            ss[index].arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Between passes: arbitrates, records and then resets this actor's quarter, so the next pass
     * starts every instance and result from zero.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<III_Result> counter, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s, int strideSize, int actor) {
        // These are the same bounds as in evbelix_ni_consume_final, so no two actors ever touch
        // the same slot while consuming.
        int from = actor * strideSize / 4;
        // The last actor (3) ends at (3+1)*strideSize/4, which is exactly strideSize, so no slot
        // is left over.
        int to = (actor + 1) * strideSize / 4;
        for (int index = from; index < to; index++) {
            III_Result r = rs[index];
            // The arbiter must run before the fields are cleared, because it reads the instance
            // state the actors left behind.
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test l_s = ss[index];
            l_s.arbiter(r);
            // x1 and x2 are reset to 0 so the next pass's actors see the same starting state as a
            // newly built instance.
            l_s.x1 = l_s.x1 = 0;
            l_s.x2 = l_s.x2 = 0;
            // The result is recorded before its fields are cleared, so the counter sees the values
            // the arbiter produced.
            counter.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
        }
    }

    

    /**
     * Worker for actor1; non-static because it reads config, control and workerSync from the
     * enclosing runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Repeats full passes over all slots, with a checkpoint after each stride, and builds up a
         * private counter that is returned when a pass ends on a stopping WorkerSync.
         */
        private Counter<III_Result> evbelix_iteration_actor1() {
            // Must match the thread count given to every WorkerSync, because checkpoints advance
            // by this amount.
            int totalThreads = 4;
            int strideSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            // Bind thread
            if (config.localAffinity) {
                // Each actor binds to its own entry of localAffinityMap, index 0 through 3 for
                // actors 1 through 4.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Start new iteration
                sync = workerSync;
                // Checkpoints restart from 0 on each pass, matching the fresh WorkerSync read just
                // above.
                int checkpoint = 0;
                // Iterate over strides
                int i;
                // strideSize is stride times strideCount, so i + stride never passes the array
                // end; with 300 slots and stride 100 the strides are 0-100, 100-200 and 200-300.
                for (i = 0; i < strideSize; i += stride) {
                    // Iterate over stride
                    evbelix_stride_actor1(i, i + stride);
                    // After stride k the target is 4*k, for example 4, 8 and 12 for three strides,
                    // one step per thread per stride.
                    checkpoint += totalThreads;
                    // Waiting here keeps this actor from moving to the next stride until the
                    // WorkerSync reaches the target, so the four actors work on the same stride
                    // together.
                    sync.awaitCheckpoint(checkpoint);
                }
                // The stopping flag was fixed when this WorkerSync was built, so all four workers
                // that used it decide to stop on the same pass.
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strideSize, 0);
                    break;
                }
                // Each worker only touches its own quarter here, so the four can consume at the
                // same time.
                evbelix_consume_reinit(counter, ss, rs, s, strideSize, 0);
                // Only a worker for which tryStartUpdate returns true builds the replacement
                // WorkerSync, which copies the current control.stopping value.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, totalThreads, config.spinLoopStyle);
                }
                // Called by every worker after the update attempt and before the next pass reads
                // workerSync.
                sync.postUpdate();
            }
            return counter;
            
        }

        /**
         * Runs actor1 on slots from up to but not including to; the arrays are copied into locals
         * before the loop.
         */
        private void evbelix_stride_actor1(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor1();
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
     * Worker for actor2; the same pass, checkpoint and consume cycle as actor1, consuming the
     * second quarter of the slots.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<III_Result> evbelix_iteration_actor2() {
            int totalThreads = 4;
            int strideSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            // Bind thread
            if (config.localAffinity) {
                // Binds to the second affinity map entry.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Start new iteration
                sync = workerSync;
                int checkpoint = 0;
                // Iterate over strides
                int i;
                for (i = 0; i < strideSize; i += stride) {
                    // Iterate over stride
                    evbelix_stride_actor2(i, i + stride);
                    checkpoint += totalThreads;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strideSize, 1);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, strideSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, totalThreads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
            
        }

        /**
         * The only stride loop that passes each slot's own result to its actor.
         */
        private void evbelix_stride_actor2(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s = ss[i];
                III_Result r = rs[i];
                // Touch the result before the actor writes to it
                int evbelix_trap = r.evbelix_trap;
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
     * Worker for actor3; the same cycle as actor1, consuming the third quarter of the slots.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<III_Result> evbelix_iteration_actor3() {
            int totalThreads = 4;
            int strideSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            // Bind thread
            if (config.localAffinity) {
                // Binds to the third affinity map entry.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Start new iteration
                sync = workerSync;
                int checkpoint = 0;
                // Iterate over strides
                int i;
                for (i = 0; i < strideSize; i += stride) {
                    // Iterate over stride
                    evbelix_stride_actor3(i, i + stride);
                    checkpoint += totalThreads;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strideSize, 2);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, strideSize, 2);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, totalThreads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
            
        }

        private void evbelix_stride_actor3(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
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
     * Worker for actor4; the same cycle as actor1, consuming the last quarter of the slots, which
     * ends at strideSize.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<III_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss;
        III_Result[] rs;
        org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s;
        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss, III_Result[] rs, org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<III_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<III_Result> evbelix_iteration_actor4() {
            int totalThreads = 4;
            int strideSize = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            Counter<III_Result> counter = new Counter<III_Result>();

            // Bind thread
            if (config.localAffinity) {
                // Binds to the fourth affinity map entry, so localAffinityMap needs at least four
                // entries when localAffinity is set.
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);
            }

            org.openjdk.evbelix.infra.runners.WorkerSync sync;
            while (true) {
                // Start new iteration
                sync = workerSync;
                int checkpoint = 0;
                // Iterate over strides
                int i;
                for (i = 0; i < strideSize; i += stride) {
                    // Iterate over stride
                    evbelix_stride_actor4(i, i + stride);
                    checkpoint += totalThreads;
                    sync.awaitCheckpoint(checkpoint);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, s, strideSize, 3);
                    break;
                }
                evbelix_consume_reinit(counter, ss, rs, s, strideSize, 3);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, totalThreads, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return counter;
            
        }

        private void evbelix_stride_actor4(int from, int to) {
            org.openjdk.evbelix.tests.seqcst.sync.S1__S1_S2_L1__S2__S2_Test[] ss = this.ss;
            III_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Drops the array references once the runner has finished with this worker.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
