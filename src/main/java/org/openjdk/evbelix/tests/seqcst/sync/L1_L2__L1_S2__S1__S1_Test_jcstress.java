/*
 * Runs the four actor methods of L1_L2__L1_S2__S1__S1_Test on separate threads against shared test
 * objects, then passes each object and its IIIII_Result to arbiter and tallies the outcomes in a
 * Counter. Before the timed run, sanityCheck runs a single instance so that any exception from the
 * actors surfaces. It then hands a ResourceEstimator to the config, which runs n instances and
 * adds the allocated bytes and elapsed nanoseconds to a two-slot array. internalRun builds
 * strideSize × strideCount object pairs, starts four CounterThreads that sweep them stride by
 * stride and meet at WorkerSync checkpoints, sleeps config.time milliseconds and then raises
 * control.stopping. After each full pass, every worker judges, records and resets its own quarter
 * of the arrays, and the shared WorkerSync is replaced; that replacement is what carries the stop
 * flag to the workers.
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

public final class L1_L2__L1_S2__S1__S1_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * Read by every worker at the start of each pass and replaced between passes by whichever
     * worker gets true from tryStartUpdate; being volatile, a new reference written by one worker
     * is visible to the others.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L1_S2__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by any actor or by arbiter surfaces before
     * the resource check runs many instances.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /*****************************/
    /*      SANITY CHECK API     */
    /*****************************/

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        /**
         * The same IIIII_Result instance is given to all four API-check threads, so actor1 and
         * actor2 write into one object that arbiter later receives.
         */
        IIIII_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 and actor4 take no result argument, so r is carried but not passed on.
            s.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L1_S2__S1__S1_Test t;
        L1_L2__L1_S2__S1__S1_Test s;
        IIIII_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L1_S2__S1__S1_Test t, L1_L2__L1_S2__S1__S1_Test s, IIIII_Result r) {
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
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Runs one test object through all four actors at once and rethrows a recorded throwable in
     * join order, actor1 first. Only when all four finish without one does it call arbiter and
     * record the single outcome.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L2__L1_S2__S1__S1_Test t = new L1_L2__L1_S2__S1__S1_Test();
        IIIII_Result r = new IIIII_Result();

        VoidThread runner1 = new EvbelixThread_APICheck_actor1(null, t ,r);
        VoidThread runner2 = new EvbelixThread_APICheck_actor2(null, t ,r);
        VoidThread runner3 = new EvbelixThread_APICheck_actor3(null, t ,r);
        VoidThread runner4 = new EvbelixThread_APICheck_actor4(null, t ,r);
        // All four threads are started before any join, so the actors can overlap on the one
        // shared object.
        runner1.start();
        runner2.start();
        runner3.start();
        runner4.start();

        // Each throwable is checked only after its join returns. A throwable from an earlier
        // runner is thrown before the later runners are joined.
        runner1.join();
        if (runner1.throwable() != null) {
            throw runner1.throwable();
        }
        runner1.purge();
        runner2.join();
        if (runner2.throwable() != null) {
            throw runner2.throwable();
        }
        runner2.purge();
        runner3.join();
        if (runner3.throwable() != null) {
            throw runner3.throwable();
        }
        runner3.purge();
        runner4.join();
        if (runner4.throwable() != null) {
            throw runner4.throwable();
        }
        runner4.purge();
        // arbiter runs only after all four joins have returned, so every actor has finished its
        // writes to t and r.
        t.arbiter(r);
        counter.record(r, 1L);
    }

    /************************************/
    /*    SANITY CHECK   RESOURCE       */
    /************************************/

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * The arrays are shared by all four resource-check threads; each thread walks indices 0 to
         * n-1 in order, so index i is where the four actors meet.
         */
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, n);
            // The allocation figure is the difference between two readings of
            // AllocProfileSupport.getAllocatedBytes taken around the loop; for example, readings
            // of 1000 and 1600 give 600.
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Drops the references to the shared arrays; n is a plain int and is left as it is.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor2(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int n;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.n = n;
        }

        @Override
        public long internalRun() {
            long e = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, n);
            return AllocProfileSupport.getAllocatedBytes() - e;
        }

        private void evbelix_check_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, int n) {
            for (int i = 0; i < n; i++) {
                ss[i].actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }


    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * This is the same counter the API check records into, so the n outcomes of each runWith
         * call are added to it.
         */
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to result rather than overwriting it: result[0] gets each thread's allocation delta
         * plus the whole-run delta measured on the calling thread, and result[1] gets elapsed
         * nanoseconds. For example, starting from {0,0}, thread deltas of 100, 200, 0 and 0 and a
         * run delta of 900 leave result[0] at 1200.
         */
        @Override
        public void runWith(int n,long[] result) {
            // Timing and allocation readings start before the n objects are created, so their
            // construction counts toward both totals.
            final long tStart = System.nanoTime();
            final long mStart = AllocProfileSupport.getAllocatedBytes();
            L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[n];
            IIIII_Result[] rs = new IIIII_Result[n];

            for (int i = 0; i < n; i++) {
                L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();
                IIIII_Result r = new IIIII_Result();
                ss[i] = s;
                rs[i] = r;
            }

            // All four threads get the same ss and rs arrays, so each element is touched by every
            // actor.
            LongThread runner1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, n);
            LongThread runner2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, n);
            LongThread runner3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, n);
            LongThread runner4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, n);
            runner1.start();
            runner2.start();
            runner3.start();
            runner4.start();

            // If a join is interrupted, that runner's allocation is not added and its purge is
            // skipped, but the remaining runners are still joined.
            try {
                runner1.join();
                result[0] += runner1.result();
                runner1.purge();
            } catch (InterruptedException e) {
                // swallow
            }

            try {
                runner2.join();
                result[0] += runner2.result();
                runner2.purge();
            } catch (InterruptedException e) {
                // swallow
            }

            try {
                runner3.join();
                result[0] += runner3.result();
                runner3.purge();
            } catch (InterruptedException e) {
                // swallow
            }

            try {
                runner4.join();
                result[0] += runner4.result();
                runner4.purge();
            } catch (InterruptedException e) {
                // swallow
            }

            // arbiter is applied only after every runner has been joined; outcomes are then
            // recorded in a separate pass.
            for (int i = 0; i < n; i++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                s.arbiter(r);
            }

            for (int i = 0; i < n; i++) {
                counter.record(rs[i], 1);
            }
            final long tEnd = System.nanoTime();
            final long mEnd = AllocProfileSupport.getAllocatedBytes();
            // The end readings are taken after recording, so the arbiter and counter work is
            // included in both totals.
            result[0] += mEnd - mStart;
            result[1] += tEnd - tStart;
        }

    }

    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator runner = new TestResourceEstimator(counter);
        // config.adjustStrideCount receives the estimator; every outcome that runWith produces
        // goes into the same counter as the API check.
        config.adjustStrideCount(runner);
    }

    /**********************/
    /*     INFRASTRUCTURE       */
    /*********************/

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // Number of object pairs per pass; for example, strideSize 100 and strideCount 5 give 500
        // pairs, swept as five strides of 100.
        int totalSize = config.strideSize * config.strideCount;

        L1_L2__L1_S2__S1__S1_Test[] ss = new L1_L2__L1_S2__S1__S1_Test[totalSize];
        IIIII_Result[] rs = new IIIII_Result[totalSize];
        // Every pair is allocated up front, and the workers reuse them across passes, resetting
        // them in evbelix_consume_reinit.
        for (int i = 0; i < totalSize; i++) {
            L1_L2__L1_S2__S1__S1_Test s = new L1_L2__L1_S2__S1__S1_Test();
            IIIII_Result r = new IIIII_Result();
            ss[i] = s;
            rs[i] = r;
        }

        // The first WorkerSync is created with stopping false and the count 4, matching the four
        // workers, before any thread starts, so every worker's first read of workerSync sees it.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before the workers start, because each replacement WorkerSync a worker creates
        // copies control.stopping.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not care
            }
        }

        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<>(4);
        // The four workers share the same ss and rs arrays; each calls a different actor on every
        // element.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> t : threads) {
            t.start();
        }

        // With config.time zero or negative, stopping is raised at once, but workers still finish
        // at least one full pass, since they test the flag only after a pass.
        if (config.time > 0) {
            try {
               TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        // Workers do not read this field in their loops; it reaches them through the next
        // WorkerSync a worker creates. The threads are returned without being joined.
        control.stopping = true;
        return threads;
    }

    /**
     * Judges and records this worker's quarter from the last pass without resetting it, since no
     * pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test, int totalSize, int offset) {
        // With totalSize 10, offsets 0 to 3 give [0,2), [2,5), [5,7) and [7,10), so the quarters
        // cover every index once. Multiplying before dividing matters: totalSize/4*offset would
        // give 0, 2, 4, 6 and leave indices 8 and 9 unjudged.
        int from = (offset * totalSize / 4);
        int to = ((offset + 1) * totalSize / 4);
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            ss[i].arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test, int totalSize, int offset) {
        // Uses the same four-way split as evbelix_ni_consume_final, so each worker judges and
        // resets only its own quarter of the shared arrays.
        int from = (offset * totalSize / 4);
        int to = ((offset + 1) * totalSize / 4);
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L2__L1_S2__S1__S1_Test s = ss[i];
            // arbiter runs before the reset, and record runs before the result fields are zeroed,
            // so the recorded outcome is the one from this pass.
            s.arbiter(r);
            // x1 and x2 are returned to 0 so the next pass's actors start from the same state.
            s.x1 = 0;
            s.x2 = 0;
            counter.record(r, 1);
            // All five result fields are cleared so the next pass's actors write into a zeroed
            // result.
            r.r1 = 0;r.r2 = 0;r.r3 = 0;r.r4 = 0;r.r5 = 0;
        }
    }

    /**********************/
    /*       THREADS      */
    /*********************/

    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        /**
         * This is an inner class, so it reads config, control and workerSync of the enclosing
         * runner; the arrays are the same ones held by the other three workers.
         */
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test test;


        public EvbelixThread_actor1(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /* EVBELIX RUN CODE */

        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            // Each pass covers all totalSize elements in strideSize steps; for example, 500 and
            // 100 give strides [0,100), [100,200) through [400,500).
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            // One Counter per worker, returned from internalRun; outcomes for this worker's
            // quarter accumulate here across all passes.
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Worker 1 uses slot 0 of localAffinityMap; workers 2 to 4 use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so all checkpoints and the stopping test of that pass use
                // the same WorkerSync even if another worker publishes a new one.
                final WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize) {

                    evbelix_stride_actor1(i, i + strideSize);
                    // Grows by the worker count per stride, so after stride k the value passed is
                    // 4k; with strideCount 3, a pass awaits 4, 8 and 12.
                    checkpoint += 4;

                    // Called after every stride with the running checkpoint value; the stride loop
                    // advances only when awaitCheckpoint returns.
                    sync.awaitCheckpoint(checkpoint);
                }

                // Stopping is checked only after a full pass over all strides. The last round is
                // therefore never reset here and is counted by evbelix_ni_consume_final instead.
                if (sync.stopping) break;
                // Offset 0 selects the first quarter; the other workers use offsets 1 to 3, so
                // each index is judged and reset by exactly one worker.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 0);
                // The new WorkerSync takes its stopping flag from control.stopping, which is how
                // the flag raised at the end of the enclosing internalRun reaches the workers that
                // test sync.stopping.
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                // postUpdate is called on the old snapshot by every worker, whether or not that
                // worker created the replacement.
                sync.postUpdate();
            }
            // Reached only after a pass ends with sync.stopping set; that pass's results are
            // counted here without a reset.
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 0);
            return counter;
        }

        /**
         * Copies the arrays into locals and calls actor1 on each index in [from, to), passing the
         * paired result.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test test;


        public EvbelixThread_actor2(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /* EVBELIX RUN CODE */

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Worker 2 binds to slot 1 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize) {

                    evbelix_stride_actor2(i, i + strideSize);
                    checkpoint += 4;

                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) break;
                // Offset 1 selects the second quarter of the shared arrays.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 1);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 1);
            return counter;
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                L1_L2__L1_S2__S1__S1_Test s = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test test;


        public EvbelixThread_actor3(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /* EVBELIX RUN CODE */

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Worker 3 binds to slot 2 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize) {

                    evbelix_stride_actor3(i, i + strideSize);
                    checkpoint += 4;

                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) break;
                // Offset 2 selects the third quarter of the shared arrays.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 2);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 2);
            return counter;
        }

        /**
         * actor3 takes no result, so only the test objects are touched here; rs is still held for
         * the consume methods.
         */
        private void evbelix_stride_actor3(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L2__L1_S2__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L2__L1_S2__S1__S1_Test test;


        public EvbelixThread_actor4(L1_L2__L1_S2__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L2__L1_S2__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /* EVBELIX RUN CODE */

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();

            // Worker 4 binds to slot 3 of the affinity map.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int checkpoint = 0;

                for (int i = 0; i < totalSize; i += strideSize) {

                    evbelix_stride_actor4(i, i + strideSize);
                    checkpoint += 4;

                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) break;
                // Offset 3 selects the last quarter, which runs up to totalSize itself.
                evbelix_consume_reinit(counter, ss, rs, test, totalSize, 3);
                if (sync.tryStartUpdate()) workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                sync.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, totalSize, 3);
            return counter;
        }

        /**
         * Like actor3, actor4 receives no result object; each call acts only on the test object at
         * index i.
         */
        private void evbelix_stride_actor4(int from, int to) {
            L1_L2__L1_S2__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;
            for (int i = from; i < to; i++) {
                ss[i].actor4();
            }
        }

        /**
         * Drops this worker's references to the shared arrays and test object.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


}
