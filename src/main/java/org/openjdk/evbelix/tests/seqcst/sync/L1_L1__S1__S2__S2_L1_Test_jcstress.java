/*
 * Runs four actor methods of a test class concurrently over many fresh test/result pairs and
 * counts the outcomes that the arbiter leaves in each result. sanityCheck first runs a single pair
 * on four plain threads, so that exceptions surface, and then passes a resource estimator to the
 * config. internalRun allocates strideSize*strideCount pairs, starts four counter threads that
 * share the arrays, sleeps for config.time ms and raises control.stopping. Each worker walks the
 * arrays stride by stride and meets the others at a WorkerSync checkpoint after each stride. It
 * then judges and resets its quarter of the slots, and it repeats until the round's WorkerSync
 * reports stopping. Between rounds the volatile workerSync field is replaced by whichever worker
 * wins tryStartUpdate.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIIII_Result;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class L1_L1__S1__S2__S2_L1_Test_jcstress extends org.openjdk.evbelix.infra.runners.Runner<IIIII_Result> {
    /**
     * Each worker reads this once at the start of a round and keeps that instance for the whole
     * round. It is replaced only between rounds. The field is volatile so that a replacement
     * published by one worker is seen by the other three on their next read.
     */
    volatile WorkerSync workerSync;
    public L1_L1__S1__S2__S2_L1_Test_jcstress(org.openjdk.evbelix.infra.runners.ForkedTestConfig config) {
        super(config);
    }


    /**
     * The API check runs before the resource check, so an exception from an actor or the arbiter
     * is rethrown before any sizing work starts. Both checks record into the same results counter.
     */
    public void sanityCheck(org.openjdk.evbelix.util.Counter<IIIII_Result> results) throws Throwable {
        evbelix_sanityCheck_API(results);
        evbelix_sanityCheck_Resource(results);
    }

    /**
     * API-check wrapper that runs actor1 once on the shared test and result. owner is always null
     * as created in evbelix_sanityCheck_API. purge drops the references once the thread has been
     * joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;

        }
    }

    /**
     * Same wrapper as the actor1 one, but actor2 takes no result, so the result field is held only
     * so that purge can clear it.
     */
    private static class EvbelixThread_APICheck_actor2 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;

        }
    }

    /**
     * Like the actor2 wrapper, this one calls actor3 without a result.
     */
    private static class EvbelixThread_APICheck_actor3 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;

        }
    }

    /**
     * Like the actor1 wrapper, this one passes the shared result to actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends org.openjdk.evbelix.infra.runners.VoidThread {

        L1_L1__S1__S2__S2_L1_Test owner;
        L1_L1__S1__S2__S2_L1_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_L1_Test owner, L1_L1__S1__S2__S2_L1_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.owner = owner;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4(result);
        }

        @Override
        public void purge() {
            this.owner = null;
            this.test = null;
            this.result = null;

        }
    }

    /**
     * All four threads share one test and one result. All are started before any join, so the
     * actors may overlap. Joins go in order a1 to a4, and the first throwable met is rethrown. A
     * failure in a later thread is therefore reported only when every earlier one finished
     * cleanly.
     */
    private void evbelix_sanityCheck_API(org.openjdk.evbelix.util.Counter<IIIII_Result> results) throws Throwable {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
        test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test();

        IIIII_Result
                result = new IIIII_Result();
        VoidThread a1;
        VoidThread a2;
        VoidThread a3;
        VoidThread a4;


        // The owner argument is null for all four wrappers; only test and result are used by
        // internalRun.
        a1 = new EvbelixThread_APICheck_actor1(null, test, result);
        a2 = new EvbelixThread_APICheck_actor2(null, test, result);
        a3 = new EvbelixThread_APICheck_actor3(null, test, result);
        a4 = new EvbelixThread_APICheck_actor4(null, test, result);


        a1.start();
        a2.start();
        a3.start();
        a4.start();


        // Each thread is purged only after its join and throwable check succeed.
        a1.join();
        if (a1.throwable() != null) {
            throw a1.throwable();
        }
        a1.purge();


        a2.join();
        if (a2.throwable() != null) {
            throw a2.throwable();
        }
        a2.purge();


        a3.join();
        if (a3.throwable() != null) {
            throw a3.throwable();
        }
        a3.purge();


        a4.join();
        if (a4.throwable() != null) {
            throw a4.throwable();
        }
        a4.purge();


        // The arbiter runs only after all four joins, so the join edges order every actor's writes
        // before it reads the test and result. The outcome is recorded once, with count 1.
        test.arbiter(result);
        results.record(result, 1);

    }

    /**
     * Runs actor1 over the first size slots and returns, as its long result, the number of bytes
     * allocated while doing so, read from AllocProfileSupport before and after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // The window covers only the actor loop, so thread construction and start are outside
            // the measured allocation.
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        /**
         * The loop bound is size rather than the array length. The caller creates both arrays with
         * exactly size elements, so each index is valid.
         */
        private void evbelix_check_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
            for (int i = 0; i < size; i++) {
                test = tests[i];
                test.actor1(results[i]);
            }
        }

        /**
         * Clears the array references after join so the estimator's slots are no longer reachable
         * from the thread object. size is a primitive and is left as is.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, with actor2, which takes no result, so results is
     * read only to be cleared in purge.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
            for (int i = 0; i < size; i++) {
                test = tests[i];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same shape as the actor2 resource thread, calling actor3 on each slot.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
            for (int i = 0; i < size; i++) {
                test = tests[i];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * Same shape as the actor1 resource thread, passing each slot's result to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends org.openjdk.evbelix.infra.runners.LongThread {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        int size;

        public EvbelixThread_ResourceCheck_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.tests = tests;
            this.results = results;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(tests, results, size);
            return AllocProfileSupport.getAllocatedBytes() - start;
        }

        private void evbelix_check_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, int size) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
            for (int i = 0; i < size; i++) {
                test = tests[i];
                test.actor4(results[i]);
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
        }
    }

    /**
     * One runWith call builds size fresh pairs, runs the four resource threads over them,
     * arbitrates and records every slot into the shared counter, and adds cost into the
     * two-element costs array. costs[0] gets allocated bytes and costs[1] gets elapsed
     * nanoseconds.
     */
    private static class TestResourceEstimator implements org.openjdk.evbelix.infra.runners.ResourceEstimator {

        final org.openjdk.evbelix.util.Counter<IIIII_Result> results;

        public TestResourceEstimator(org.openjdk.evbelix.util.Counter<IIIII_Result> results) {
            this.results = results;
        }

        @Override
        public void runWith(int size, long[] costs) {
            long s1,f1,s2,f2;
            // s1/f1 bracket wall time and s2/f2 bracket the calling thread's allocation. The
            // window spans array setup, thread start and join, arbitration and recording.
            s1 = System.nanoTime();
            s2 = AllocProfileSupport.getAllocatedBytes();
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[size];
            IIIII_Result[] ress = new IIIII_Result[size];
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;
            for (int t = 0; t < size; t++) {
                test = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test();
                ress[t] = new IIIII_Result();
                tests[t] = test;
            }
            // All four threads receive the same arrays and the same size, so each slot is touched
            // by every actor.
            LongThread tr1 = new EvbelixThread_ResourceCheck_actor1(tests, ress, size);
            LongThread tr2 = new EvbelixThread_ResourceCheck_actor2(tests, ress, size);
            LongThread tr3 = new EvbelixThread_ResourceCheck_actor3(tests, ress, size);
            LongThread tr4 = new EvbelixThread_ResourceCheck_actor4(tests, ress, size);

            tr1.start();
            tr2.start();
            tr3.start();
            tr4.start();
            // An interrupted join is swallowed: that thread's allocation is not added, it is not
            // purged, and the next join still runs.
            try {
                tr1.join();
                // Adds the worker's own allocation count. The estimator thread's allocation is
                // added separately after the recording loop.
                costs[0] += tr1.result();
                tr1.purge();

            } catch (InterruptedException e) {
                // do not care
            }
            try {
                tr2.join();
                costs[0] += tr2.result();
                tr2.purge();

            } catch (InterruptedException e) {
                // do not care
            }
            try {
                tr3.join();
                costs[0] += tr3.result();
                tr3.purge();

            } catch (InterruptedException e) {
                // do not care
            }
            try {
                tr4.join();
                costs[0] += tr4.result();
                tr4.purge();

            } catch (InterruptedException e) {
                // do not care
            }
            // Arbitration runs only after every join attempt, and recording is done in a separate
            // pass after all slots are judged.
            for (int t = 0; t < size; t++) {
                tests[t].arbiter(ress[t]);
            }
            for (int t = 0; t < size; t++) {
                results.record(ress[t], 1);
            }

            f1 = System.nanoTime();
            f2 = AllocProfileSupport.getAllocatedBytes();
            // costs[0] ends up as the sum of the four workers' allocation plus this thread's
            // allocation. For example, workers reporting 0, 0, 0 and 64 bytes while setup and
            // recording here allocate 4000 bytes raise costs[0] by 4064.
            costs[0] += (f2 - s2);
            costs[1] += (f1 - s1);
        }
    }

    /**
     * Hands an estimator bound to the same counter to the config. Every runWith that the config
     * makes also records its outcomes into results.
     */
    private void evbelix_sanityCheck_Resource(org.openjdk.evbelix.util.Counter<IIIII_Result> results) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(results));
    }

    /**
     * Returns the four worker threads while they are still running, right after stopping is
     * raised. They stop only once a WorkerSync created after that flag carries it.
     */
    @Override
    public java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> internalRun() {
        // iters is the total slot count. With strideSize 100 and strideCount 10 there are 1000
        // slots, run as 10 strides of 100, and each worker later judges 250 of them.
        int iters = (config.strideSize * config.strideCount);
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[iters];
        IIIII_Result[] results = new IIIII_Result[iters];

        // Every slot gets its own test and result, so actors running on different slots never
        // share state.
        for (int t = 0; t < iters; t++) {
            tests[t] = new org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test();
            results[t] = new IIIII_Result();
        }
        // Created before any worker starts, with stopping false and four parties, so every
        // worker's first read finds a non-null instance and runs at least one full round.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start. A WorkerSync built from this flag mid-run must not
        // stop early.
        this.control.stopping = false;
        // Binding failures are ignored, and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }
        java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>> threads = new java.util.ArrayList<org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result>>(4);

        // Every worker shares the same two arrays. The single-test argument is null because the
        // stride loops use only the arrays.
        threads.add(new EvbelixThread_actor1(tests, results, null));

        threads.add(new EvbelixThread_actor2(tests, results, null));

        threads.add(new EvbelixThread_actor3(tests, results, null));

        threads.add(new EvbelixThread_actor4(tests, results, null));

        for (org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> thread : threads) {
            thread.start();
        }

        // With time zero or negative there is no sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // Workers do not read this directly. Each new WorkerSync copies it when a round ends, so
        // each worker finishes its current round and at most one more, whose sync was built with
        // stopping true.
        this.control.stopping = true;
        return threads;
    }


    /**
     * Last-round variant of evbelix_consume_reinit. It judges and counts without resetting,
     * because no further round will reuse the slots. The test parameter is not read.
     */
    public static void evbelix_ni_consume_final(org.openjdk.evbelix.util.Counter<IIIII_Result> res, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test, int iters, int index) {
        // Same quarter split as evbelix_consume_reinit, so each slot is judged by exactly one
        // worker in the last round.
        int cons = (index * iters / 4);
        int prod = ((index + 1) * iters / 4);

        IIIII_Result r;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;
        for (int t1 = cons; t1 < prod; t1++) {
            r = results[t1];
            t = tests[t1];
            t.arbiter(r);
            res.record(r, 1);
        }

    }

    /**
     * Judges and records this worker's quarter of the slots, then zeroes the test's x1 and x2 and
     * the five result fields so the next round starts from zero. The arbiter runs before any
     * reset, so it sees the values the actors wrote; record also comes before the result is
     * zeroed. The test parameter is not read.
     */
    public static void evbelix_consume_reinit(org.openjdk.evbelix.util.Counter<IIIII_Result> res, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test, int iters, int index) {
        // The slots are split into four ranges by integer division. With iters 10 the bounds are
        // 0, 2, 5, 7 and 10, so indices 0 to 3 get [0,2), [2,5), [5,7) and [7,10). Together these
        // cover every slot once with no overlap. This holds while 4*iters fits in an int.
        int cons = (index * iters / 4);
        int prod = ((index + 1) * iters / 4);

        IIIII_Result r;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;
        for (int t1 = cons; t1 < prod; t1++) {
            r = results[t1];
            t = tests[t1];
            t.arbiter(r);
            // Only x1 and x2 are reset on the test, so they are the fields that carry state from
            // one round to the next.
            t.x1 = 0;
            t.x2 = 0;
            res.record(r, 1);
            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;

        }
    }

    /**
     * An inner, non-static class, so it reads the runner's config, control and workerSync. Its
     * index 0 selects both its affinity entry and its quarter of the slots. It returns the counter
     * built across all rounds.
     */
    public class EvbelixThread_actor1 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor1(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor1");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Recomputed from the same config fields as internalRun, so the loop bounds match the
            // array lengths.
            final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final org.openjdk.evbelix.util.Counter<IIIII_Result> res = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            final int index = 0;
            if (config.localAffinity) {
                // Uses entry 0 of localAffinityMap, which matches this worker's index.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            // One pass of this loop is one round over all iters slots.
            while (true) {
                // The local copy pins one WorkerSync for the whole round even if another worker
                // replaces the field meanwhile.
                WorkerSync sync = workerSync;
                int updCount = 0;
                // Strides are [0,stride), [stride,2*stride) and so on. Because iters is a multiple
                // of stride, the last stride ends exactly at iters.
                for (int t = 0; t < iters; t = t + stride) {
                    evbelix_stride_actor1(t, t + stride);
                    // Grows by four per stride, one per worker, so after stride k the checkpoint
                    // value is 4k, and all four workers pass the same sequence to the shared sync.
                    updCount += 4;
                    sync.awaitCheckpoint(updCount);

                }
                // stopping is checked only after a full round, and the final consume skips the
                // reset because no round follows.
                if (sync.stopping) {
                    evbelix_ni_consume_final(res, tests, results, null, iters, index);
                    return res;
                }
                // After the last checkpoint of the round, the worker judges its own quarter,
                // chosen by index, of the slots that all four actors wrote.
                evbelix_consume_reinit(res, tests, results, null, iters, index);

                // The worker whose tryStartUpdate returns true publishes a fresh sync carrying the
                // current control.stopping. Every worker, winner or not, then calls postUpdate on
                // the old instance before it reads the field again.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor1 on the half-open slot range [a,b), passing each slot's own result.
         */
        private void evbelix_stride_actor1(int a, int b) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] ts = tests;
            IIIII_Result[] rs = results;
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;
            IIIII_Result r;

            for (int t1 = a; t1 < b; t1++) {
                t = ts[t1];
                r = rs[t1];
                int trap = r.evbelix_trap;
                t.actor1(r);
            }
        }

        /**
         * Clears the shared array references once the thread has finished.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Same pattern as EvbelixThread_actor1, with index 1. actor2 takes no result, so its stride
     * loop reads only tests.
     */
    public class EvbelixThread_actor2 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor2(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor2");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Same round loop as actor1. Index 1 selects affinity entry 1 and the second quarter of
         * the slots when consuming.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final org.openjdk.evbelix.util.Counter<IIIII_Result> res = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            final int index = 1;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                // Like actor1, pins this round's WorkerSync locally.
                WorkerSync sync = workerSync;
                int updCount = 0;
                for (int t = 0; t < iters; t = t + stride) {
                    evbelix_stride_actor2(t, t + stride);
                    updCount += 4;
                    sync.awaitCheckpoint(updCount);

                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(res, tests, results, null, iters, index);
                    return res;
                }
                evbelix_consume_reinit(res, tests, results, null, iters, index);

                // Any of the four workers may be the one that replaces workerSync, not only the
                // actor1 thread.
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor2 over [a,b). The results array is loaded but not passed to actor2.
         */
        private void evbelix_stride_actor2(int a, int b) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] ts = tests;
            IIIII_Result[] rs = results;
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;

            for (int t1 = a; t1 < b; t1++) {
                t = ts[t1];
                t.actor2();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Same pattern as EvbelixThread_actor1, with index 2. actor3 takes no result.
     */
    public class EvbelixThread_actor3 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor3(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor3");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Same round loop as actor1, with index 2 for affinity and for the third quarter of slots.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final org.openjdk.evbelix.util.Counter<IIIII_Result> res = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            final int index = 2;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                // Reads the shared field once per round, like the other workers.
                WorkerSync sync = workerSync;
                int updCount = 0;
                for (int t = 0; t < iters; t = t + stride) {
                    evbelix_stride_actor3(t, t + stride);
                    updCount += 4;
                    sync.awaitCheckpoint(updCount);

                }
                // Ends only after a full round and the final non-resetting consume of slots
                // [iters/2, 3*iters/4).
                if (sync.stopping) {
                    evbelix_ni_consume_final(res, tests, results, null, iters, index);
                    return res;
                }
                evbelix_consume_reinit(res, tests, results, null, iters, index);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor3 over [a,b), touching only the test objects.
         */
        private void evbelix_stride_actor3(int a, int b) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] ts = tests;
            IIIII_Result[] rs = results;
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;

            for (int t1 = a; t1 < b; t1++) {
                t = ts[t1];
                t.actor3();
            }
        }

        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

    /**
     * Same pattern as EvbelixThread_actor1, with index 3. Like actor1, actor4 writes into the
     * slot's result.
     */
    public class EvbelixThread_actor4 extends org.openjdk.evbelix.infra.runners.CounterThread<IIIII_Result> {
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests;
        IIIII_Result[] results;
        org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test;

        public EvbelixThread_actor4(org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] tests, IIIII_Result[] results, org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test test) {
            super("EvbelixThread_actor4");
            this.tests = tests;
            this.results = results;
            this.test = test;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Same round loop as actor1. Index 3 takes the last quarter, whose upper bound 4*iters/4
         * is exactly iters.
         */
        private org.openjdk.evbelix.util.Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;

            final org.openjdk.evbelix.util.Counter<IIIII_Result> res = new org.openjdk.evbelix.util.Counter<IIIII_Result>();
            final int index = 3;
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                // Pins this round's WorkerSync, as the other workers do.
                WorkerSync sync = workerSync;
                int updCount = 0;
                for (int t = 0; t < iters; t = t + stride) {
                    evbelix_stride_actor4(t, t + stride);
                    updCount += 4;
                    sync.awaitCheckpoint(updCount);

                }
                // As in every worker, stopping is seen only through the round's own WorkerSync,
                // never through control directly.
                if (sync.stopping) {
                    evbelix_ni_consume_final(res, tests, results, null, iters, index);
                    return res;
                }
                evbelix_consume_reinit(res, tests, results, null, iters, index);

                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                sync.postUpdate();

            }
        }

        /**
         * Runs actor4 over [a,b), passing each slot's result as actor1 does.
         */
        private void evbelix_stride_actor4(int a, int b) {
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test[] ts = tests;
            IIIII_Result[] rs = results;
            org.openjdk.evbelix.tests.seqcst.sync.L1_L1__S1__S2__S2_L1_Test t;
            IIIII_Result r;

            for (int t1 = a; t1 < b; t1++) {
                t = ts[t1];
                r = rs[t1];
                int trap = r.evbelix_trap;
                t.actor4(r);
            }
        }

        /**
         * Clears the arrays and the unused single-test reference.
         */
        @Override
        public void purge() {
            this.tests = null;
            this.results = null;
            this.test = null;
        }
    }

}
