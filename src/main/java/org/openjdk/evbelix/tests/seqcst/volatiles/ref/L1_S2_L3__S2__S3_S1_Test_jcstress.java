/*
 * Drives three actor methods of one shared state object over arrays of state/result pairs, then
 * runs an arbiter on each pair and tallies the results in counters. sanityCheck runs the three
 * actors once on fresh threads, so an exception surfaces early, and then gives config a resource
 * estimator that runs and measures a whole batch. internalRun builds strideSize*strideCount pairs,
 * publishes a three-party WorkerSync, starts three CounterThreads and sets control.stopping after
 * config.time milliseconds. Each worker acts on every stride and waits at a checkpoint after each
 * one. It then checks and resets its own third of the pairs, and one worker installs a fresh
 * WorkerSync for the next round.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

public final class L1_S2_L3__S2__S3_S1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<org.openjdk.evbelix.infra.results.LLLLL_Result> {

    /**
     * Shared by the three workers; each reads it once at the start of a round, and the worker that
     * wins tryStartUpdate replaces it. Being volatile makes the replacement visible to the other
     * two.
     */
    volatile org.openjdk.evbelix.infra.runners.WorkerSync workerSync;

    public L1_S2_L3__S2__S3_S1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter) throws Throwable {
        // The API pass runs before the resource pass, so an actor that throws stops sanityCheck
        // before any batch is sized or measured.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the given state and result for the API check. The t field is stored but
     * never read here, and purge drops all three references after the join.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {


        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1(r
            );
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Runs actor2 once for the API check; actor2 takes no result, so r is only held until purge
     * clears it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {


        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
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
     * Runs actor3 once for the API check, with the same holding and purge rules as the actor2
     * thread.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {


        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s;
        org.openjdk.evbelix.infra.results.LLLLL_Result r;

        public EvbelixThread_APICheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test t, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s, org.openjdk.evbelix.infra.results.LLLLL_Result r) {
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
     * Runs each actor once, concurrently, on a single state and result. Joins happen in the order
     * 1, 2, 3, and the first stored throwable found is rethrown. If t1 failed, for example, t2 and
     * t3 are never joined here. The arbiter runs only after all three joins, so it reads the final
     * field values, and the one outcome is recorded with a count of 1.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test state = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test();
        org.openjdk.evbelix.infra.results.LLLLL_Result r = new org.openjdk.evbelix.infra.results.LLLLL_Result();
        org.openjdk.evbelix.infra.runners.VoidThread t1 = new EvbelixThread_APICheck_actor1(null, state, r);
        org.openjdk.evbelix.infra.runners.VoidThread t2 = new EvbelixThread_APICheck_actor2(null, state, r);
        org.openjdk.evbelix.infra.runners.VoidThread t3 = new EvbelixThread_APICheck_actor3(null, state, r);
        t1.start();
        t2.start();
        t3.start();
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
        state.arbiter(r
        );
        counter.record(r, 1);
    }

    /**
     * Runs actor1 over the first size pairs and returns the change in
     * AllocProfileSupport.getAllocatedBytes across that loop. TestResourceEstimator adds this
     * value to its byte total.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor1(ss, rs, size
            );

            final long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        /**
         * Walks indices 0 to size-1; size must not exceed either array's length, or the loop
         * throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[i];
                org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[i];
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor1 thread, but it calls actor2, which needs no result, so rs is
     * held and never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor2(ss, rs, size
            );

            final long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[i];
                s.actor2();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same measurement as the actor2 thread, calling actor3 on each state.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            final long startTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            evbelix_check_actor3(ss, rs, size
            );

            final long endTime = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[i];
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
     * Measures one batch of size pairs run the same way internalRun runs them. Each runWith call
     * adds to results[0] the allocated bytes and to results[1] the elapsed nanoseconds, so
     * repeated calls accumulate.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Time and bytes are sampled before the arrays are built, so the allocation of size
            // states and results counts toward the totals.
            final long startNanos = System.nanoTime();
            final long startBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[size];
            org.openjdk.evbelix.infra.results.LLLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test();
                rs[c] = new org.openjdk.evbelix.infra.results.LLLLL_Result();
                ss[c] = s;
            }

            org.openjdk.evbelix.infra.runners.LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size
            );
            org.openjdk.evbelix.infra.runners.LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size
            );
            org.openjdk.evbelix.infra.runners.LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size
            );
            t1.start();
            t2.start();
            t3.start();
            // If a join is interrupted, that thread's bytes are not added and it is not purged,
            // but the other threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ie) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ie) {
            }

            // The arbiter runs only after all three joins, so each result holds every actor's
            // writes before the final reads.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            // Outcomes from the estimation runs are recorded in the same counter as the API check.
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            final long stopNanos = System.nanoTime();
            final long stopBytes = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            // results[0] gets both the three actor threads' own counts and this thread's count
            // over the whole method. For example, 1000 bytes from the threads plus 5000 over the
            // method adds 6000.
            results[0] += (stopBytes - startBytes);
            results[1] += (stopNanos - startNanos);
        }

    }

    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter) throws Throwable {
        // The estimator is handed to config.adjustStrideCount; which sizes runWith is called with
        // is decided there.
        config.adjustStrideCount(new L1_S2_L3__S2__S3_S1_Test_jcstress.TestResourceEstimator(counter));
    }

    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>> internalRun() {
        // Every worker walks the same arrays. For example, strideSize 100 and strideCount 4 give
        // 400 pairs, split into four strides of 100.
        int actorsCount = config.strideSize * config.strideCount;
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[actorsCount];
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs = new org.openjdk.evbelix.infra.results.LLLLL_Result[actorsCount];
        for (int c = 0; c < actorsCount; c++) {
            ss[c] = new org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.LLLLL_Result();
        }
        // The first sync is built with stopping false and three parties, so each worker completes
        // at least one full round before it can stop.
        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(false, 3, config.spinLoopStyle);
        // Cleared before the workers start; workers copy this flag into each new WorkerSync they
        // create.
        control.stopping = false;

        // Binding is attempted once on this thread, and any exception is ignored so the run goes
        // on without binding.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // pass
            }
        }


        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>> threads =
            new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result>>(3);
        // The third argument, the test field, is null for every worker.
        threads.add(new L1_S2_L3__S2__S3_S1_Test_jcstress.EvbelixThread_actor1(ss, rs, null));
        threads.add(new L1_S2_L3__S2__S3_S1_Test_jcstress.EvbelixThread_actor2(ss, rs, null));
        threads.add(new L1_S2_L3__S2__S3_S1_Test_jcstress.EvbelixThread_actor3(ss, rs, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread t : threads) {
            t.start();
        }

        // With config.time 0 or less there is no sleep, and stopping is set right after the
        // threads start.
        if (config.time > 0) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }
        // Workers notice the flag only through the next WorkerSync created after this write, so
        // they finish the round in progress, and possibly one more, before returning.
        control.stopping = true;

        // The returned threads are still running when this method returns; each one's counter is
        // the value its internalRun returns.
        return threads;
    }

    /**
     * Arbitrates and records one third of the pairs without resetting them, for the last round.
     * The bounds use integer division. For example, with 400 pairs, actorCount 0 covers [0,133), 1
     * covers [133,266) and 2 covers [266,400), so the three slices cover every index exactly once.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test _bt, int actorsCount, int actorCount) {
        int for_from = (actorCount) * actorsCount / 3;
        int for_to = (actorCount + 1) * actorsCount / 3;
        for (int o = for_from; o < for_to; o++) {
            final org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[o];
            ss[o].arbiter(r
            );
            counter.record(r, 1);
        }
    }

    /**
     * Uses the same slice bounds as evbelix_ni_consume_final, then resets each pair so that the
     * next round starts every state field and result slot at null.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test _bt, int actorsCount, int actorCount) {
        int for_from = (actorCount) * actorsCount / 3;
        int for_to = (actorCount + 1) * actorsCount / 3;
        for (int o = for_from; o < for_to; o++) {
            final org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[o];
            final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[o];
            s.arbiter(r
            );
            // The state objects are reused across rounds, so their fields must be reset to null
            // here or the next round's actors would see the values left by this round.
            s.x1 = null;
            s.x2 = null;
            s.x3 = null;
            // The result is recorded before its slots are nulled; reversing the order would record
            // empty values.
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
        }
    }


    /**
     * An inner class rather than a static one, so that it can read config, control and the
     * workerSync field of the runner.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor1() {

            // Recomputed from config; this matches the array length that internalRun built only
            // while strideSize and strideCount stay unchanged.
            int actorsCount =  config.strideSize * config.strideCount;
            int stride =  config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();

            // Worker 0 binds to localAffinityMap[0]; workers 1 and 2 use entries 1 and 2.
            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // One snapshot per round; a replacement installed by another worker is picked up
                // only at the next loop pass.
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                // allocate next stride of elements to test, and act on it
                for (int c = 0; c < actorsCount; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // The target grows by 3, the party count, for each stride. With four strides
                    // the targets are 3, 6, 9 and 12.
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stride is over, need to make a decision
                if (sync.stopping) {
                    // Passing 0 selects the first third of the pairs for this worker.
                    evbelix_ni_consume_final(counter, ss, rs, null, actorsCount, 0);
                    return counter;
                } else {
                    // all threads came to the consume stride, check the results
                    evbelix_consume_reinit(counter, ss, rs, null, actorsCount, 0);

                    // threads have finished all tasks at the current stride, so we want
                    // to update the sync object for the next stride; only one thread must do
                    // this, hence a try-lock with pre-check is needed
                    if (sync.tryStartUpdate()) {
                        // The new sync captures control.stopping as it is now; once the main
                        // thread has set it, the next round is the last one.
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3 , config.spinLoopStyle);
                    }
                    // release others spinning on "sync" to pick up the new one, where we'll spin
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor1 on each pair in [from, to), passing the matching result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.LLLLL_Result[] rs = this.rs;

            for (int o = from; o < to; o++) {
                final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[o];
                final org.openjdk.evbelix.infra.results.LLLLL_Result r = rs[o];
                final int l = r.evbelix_trap;
                s.actor1(r
                );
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
     * Second worker: it acts through actor2, binds to affinity entry 1 and consumes the middle
     * third of the pairs.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round protocol as worker 0; it must pass the same checkpoint targets and use the
         * same sync, or the checkpoints would never match.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor2() {

            int actorsCount =  config.strideSize * config.strideCount;
            int stride =  config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                // allocate next stride of elements to test, and act on it
                for (int c = 0; c < actorsCount; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stride is over, need to make a decision
                if (sync.stopping) {
                    // Passing 1 selects the slice [n/3, 2n/3) of the n pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, actorsCount, 1);
                    return counter;
                } else {
                    // all threads came to the consume stride, check the results
                    evbelix_consume_reinit(counter, ss, rs, null, actorsCount, 1);

                    // threads have finished all tasks at the current stride, so we want
                    // to update the sync object for the next stride; only one thread must do
                    // this, hence a try-lock with pre-check is needed
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3 , config.spinLoopStyle);
                    }
                    // release others spinning on "sync" to pick up the new one, where we'll spin
                    sync.postUpdate();
                }
            }
        }

        /**
         * actor2 takes no result, so only the states in [from, to) are touched.
         */
        private void evbelix_stride_actor2(int from, int to) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.LLLLL_Result[] rs = this.rs;

            for (int o = from; o < to; o++) {
                final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[o];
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
     * Third worker: it acts through actor3, binds to affinity entry 2 and consumes the last third,
     * which also takes any remainder left by the integer division.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<org.openjdk.evbelix.infra.results.LLLLL_Result> {
        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss;
        org.openjdk.evbelix.infra.results.LLLLL_Result[] rs;

        org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss, org.openjdk.evbelix.infra.results.LLLLL_Result[] rs, org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round protocol as the other two workers, run with slice index 2.
         */
        private org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> evbelix_iteration_actor3() {

            int actorsCount =  config.strideSize * config.strideCount;
            int stride =  config.strideSize;
            org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result> counter = new org.openjdk.evbelix.util.Counter<org.openjdk.evbelix.infra.results.LLLLL_Result>();

            if (config.localAffinity) {
                org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                org.openjdk.evbelix.infra.runners.WorkerSync sync = workerSync;
                int checkpoint = 0;

                // allocate next stride of elements to test, and act on it
                for (int c = 0; c < actorsCount; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 3;
                    sync.awaitCheckpoint(checkpoint);
                }

                // stride is over, need to make a decision
                if (sync.stopping) {
                    // Passing 2 selects [2n/3, n); with n=400 that is [266,400), 134 pairs.
                    evbelix_ni_consume_final(counter, ss, rs, null, actorsCount, 2);
                    return counter;
                } else {
                    // all threads came to the consume stride, check the results
                    evbelix_consume_reinit(counter, ss, rs, null, actorsCount, 2);

                    // threads have finished all tasks at the current stride, so we want
                    // to update the sync object for the next stride; only one thread must do
                    // this, hence a try-lock with pre-check is needed
                    if (sync.tryStartUpdate()) {
                        workerSync = new org.openjdk.evbelix.infra.runners.WorkerSync(control.stopping, 3 , config.spinLoopStyle);
                    }
                    // release others spinning on "sync" to pick up the new one, where we'll spin
                    sync.postUpdate();
                }
            }
        }

        /**
         * Calls actor3 on each state in [from, to).
         */
        private void evbelix_stride_actor3(int from, int to) {
            final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test[] ss = this.ss;
            final org.openjdk.evbelix.infra.results.LLLLL_Result[] rs = this.rs;

            for (int o = from; o < to; o++) {
                final org.openjdk.evbelix.tests.seqcst.volatiles.ref.L1_S2_L3__S2__S3_S1_Test s = ss[o];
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
}
