/*
 * Runs a four-actor concurrency test over arrays of L1_S1__S1_L2__S2__S2_Test objects and tallies
 * each arbiter outcome in a Counter of LLLL_Result. sanityCheck first runs the actors once on a
 * single object, then drives a resource estimator through config.adjustStrideCount. internalRun
 * fills shared arrays of strideSize times strideCount entries, starts four CounterThread workers,
 * sleeps for config.time milliseconds and raises control.stopping. Each worker walks the whole
 * array in strides, meeting the others at WorkerSync checkpoints, then arbitrates and records its
 * own quarter of the indices. Between passes the volatile workerSync is replaced by whichever
 * worker wins tryStartUpdate, and the pass run under a WorkerSync built after stopping was raised
 * is the last.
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

public final class L1_S1__S1_L2__S2__S2_Test_jcstress extends Runner<LLLL_Result> {
    /**
     * Shared by all four workers and replaced once per pass; each worker copies it into a local at
     * the top of a pass, so one pass uses one WorkerSync even if the field changes mid-pass, and
     * volatile makes the replacement visible to the other workers.
     */
    volatile WorkerSync workerSync;

    public L1_S1__S1_L2__S2__S2_Test_jcstress(ForkedTestConfig config) {
        // The config kept by Runner supplies stride size and count, run time, affinity settings
        // and spin-loop style to every method below.
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLLL_Result> counter) throws Throwable {
        // The API check runs before the resource check; a Throwable from any actor there
        // propagates out of sanityCheck and the resource check is never reached.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        /**
         * Only s is used when the thread runs; t is passed null by the API check, which is the
         * only place this thread is built.
         */
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Writes actor1's outcome into r, the one result object that all four API-check
            // threads and the later arbiter share.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Called only after the thread has been joined, so dropping the references cannot race
            // with the actor.
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, LLLL_Result r) {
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

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor3 takes no result argument, so r is held only to be cleared in purge.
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
     * Thread for sanity check.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1_L2__S2__S2_Test t;
        L1_S1__S1_L2__S2__S2_Test s;
        LLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1_L2__S2__S2_Test t, L1_S1__S1_L2__S2__S2_Test s, LLLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // actor4 also takes no result, so r again serves no purpose beyond purge.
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
     * Sanity check the API elements
     */
    private void evbelix_sanityCheck_API(Counter<LLLL_Result> counter) throws Throwable {
        // One test object and one result are shared by all four threads, so the four actors race
        // on the same state exactly once.
        L1_S1__S1_L2__S2__S2_Test s = new L1_S1__S1_L2__S2__S2_Test();
        LLLL_Result r = new LLLL_Result();
        VoidThread tActor1 = new EvbelixThread_APICheck_actor1(null, s, r);
        VoidThread tActor2 = new EvbelixThread_APICheck_actor2(null, s, r);
        VoidThread tActor3 = new EvbelixThread_APICheck_actor3(null, s, r);
        VoidThread tActor4 = new EvbelixThread_APICheck_actor4(null, s, r);

        tActor1.start();
        tActor2.start();
        tActor3.start();
        tActor4.start();

        // Joins in actor order and rethrows the first stored throwable met in that order; threads
        // after that one are left unjoined and unpurged.
        tActor1.join();
        if (tActor1.throwable() != null) throw tActor1.throwable();
        tActor1.purge();
        tActor2.join();
        if (tActor2.throwable() != null) throw tActor2.throwable();
        tActor2.purge();
        tActor3.join();
        if (tActor3.throwable() != null) throw tActor3.throwable();
        tActor3.purge();
        tActor4.join();
        if (tActor4.throwable() != null) throw tActor4.throwable();
        tActor4.purge();

        // The arbiter runs only after all four joins have returned, so it sees every actor's
        // writes to s and r.
        s.arbiter(r);

        // Adds a single sample with count 1, the only outcome this check produces.
        counter.record(r, 1L);
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        /**
         * Shared with the other three resource-check threads; both arrays must hold at least size
         * entries, and index c of ss pairs with index c of rs.
         */
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // measure the bytes allocated by the actor
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            // Returns the growth in the allocated-bytes reading across the loop; runWith adds it
            // to res[0].
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        /**
         * Calls actor1 on every object in order with its paired result; these loops run without
         * stride checkpoints, so the four actors overlap only as thread timing allows.
         */
        private void evbelix_check_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // measure the bytes allocated by the actor
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // Same walk as the actor1 thread, passing each paired result to actor2.
                ss[c].actor2(rs[c]);
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // measure the bytes allocated by the actor
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor3 takes no result, so rs is carried here only to be cleared in purge.
                ss[c].actor3();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Thread for sanity check.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // measure the bytes allocated by the actor
            long startAlloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - startAlloc;
        }

        private void evbelix_check_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                // actor4 takes no result either, so only ss is read in this loop.
                ss[c].actor4();
            }

        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Resource can be estimated. Sanity check resource estimation.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        /**
         * Receives every outcome produced while estimating, so resource runs also add samples to
         * the sanity counter.
         */
        final Counter<LLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int size, long[] res) {
            // Start readings come before array setup, so setup time and setup allocation are
            // charged to this run.
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            L1_S1__S1_L2__S2__S2_Test[] ss = new L1_S1__S1_L2__S2__S2_Test[size];
            LLLL_Result[] rs = new LLLL_Result[size];
            for (int i = 0; i < size; i++) {
                L1_S1__S1_L2__S2__S2_Test s = new L1_S1__S1_L2__S2__S2_Test();
                LLLL_Result r = new LLLL_Result();
                rs[i] = r;
                ss[i] = s;
            }

            LongThread tActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread tActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread tActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread tActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            tActor1.start();
            tActor2.start();
            tActor3.start();
            tActor4.start();

            // An interrupted join skips both the add to res[0] and the purge for that thread, and
            // the method carries on with the next thread.
            try {
                tActor1.join();
                res[0] += tActor1.result();
                tActor1.purge();
            } catch (InterruptedException ie) {
                // don't care
            }

            try {
                tActor2.join();
                res[0] += tActor2.result();
                tActor2.purge();
            } catch (InterruptedException ie) {
                // don't care
            }

            try {
                tActor3.join();
                res[0] += tActor3.result();
                tActor3.purge();
            } catch (InterruptedException ie) {
                // don't care
            }

            try {
                tActor4.join();
                res[0] += tActor4.result();
                tActor4.purge();
            } catch (InterruptedException ie) {
                // don't care
            }

            // Arbitration starts only after all four joins, so each arbiter call sees every
            // actor's writes for its index.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1L);
            }

            // End readings are taken after recording, so the time added to res[1] covers setup,
            // actors, arbitration and recording.
            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // account our own allocations
            res[0] += (endAlloc - startAlloc);

            // account time
            res[1] += (endTime - startTime);
        }
    }

    /**
     * Resource check
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLL_Result> counter) throws Throwable {
        // Not interested in result, this is done for sanity checking resources
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<LLLL_Result>> internalRun() {
        // Every worker recomputes the same product, so all sides agree on the array length; with
        // strideSize 4 and strideCount 5 the arrays hold 20 entries.
        int size = (config.strideSize * config.strideCount);

        L1_S1__S1_L2__S2__S2_Test[] ss = new L1_S1__S1_L2__S2__S2_Test[size];
        LLLL_Result[] rs = new LLLL_Result[size];
        for (int c = 0; c < size; c++) {
            ss[c] = new L1_S1__S1_L2__S2__S2_Test();
            rs[c] = new LLLL_Result();
        }

        // The first pass starts with stopping false and four parties, one per worker thread.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);

        // Reset before the threads start because this method sets it true at its end; a true value
        // left over would be copied into the first replacement WorkerSync and end the run after
        // one more pass.
        control.stopping = false;

        // A binding failure is swallowed, so a run without affinity support proceeds unbound.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do not blow up the test if library for binding is unavailable
            }
        }

        ArrayList<CounterThread<LLLL_Result>> threads = new ArrayList<>(4);
        // All four workers get the same two arrays and a null test argument.
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<LLLL_Result> ct : threads) ct.start();

        // With time zero or negative the sleep is skipped and stopping is raised right after the
        // threads start; an interrupt also cuts the wait short.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }

        // Workers never read this flag directly; the next WorkerSync built after tryStartUpdate
        // copies it, and the pass using that WorkerSync ends with the final consume, so at least
        // one full pass begins after this point.
        control.stopping = true;

        // Returns while the workers may still be running; each worker's Counter is the value of
        // its CounterThread internalRun.
        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<LLLL_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test, int size, int actorCount) {
        // Splits the indices into four contiguous slices by actor index. With size 10, actor 0
        // takes 0 to 2, actor 1 takes 2 to 5, actor 2 takes 5 to 7 and actor 3 takes 7 to 10, so
        // every index is handled exactly once.
        int from = size * actorCount / 4;
        int to = size * (actorCount + 1) / 4;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];

            // Used on the last pass only, so objects and results are left as they are after
            // recording.
            ss[c].arbiter(r);
             counter.record(r, 1L);
        }
     }

    public static void evbelix_consume_reinit(Counter<LLLL_Result> counter, L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test, int size, int actorCount) {
        // Same four-way split as the final consume, so each worker arbitrates and resets only its
        // own slice and no two workers touch the same index.
        int from = size * actorCount / 4;
        int to = size * (actorCount + 1) / 4;

        for (int c = from; c < to; c++) {
            LLLL_Result r = rs[c];

            L1_S1__S1_L2__S2__S2_Test s = ss[c];
            s.arbiter(r);

            // Shared fields are reset only after arbiter has read them, so the next pass's actors
            // start from null.
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1L);
            // Result fields are cleared only after record, so the recorded outcome carries this
            // pass's values and the next pass starts from null.
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
        }

     }

    /**
     * Worker that runs actor1 on every index each pass and consumes slice 0; as an inner class it
     * reads config, control and workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLL_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor1(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor1() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                // Binds to entry 0 of the affinity map; the other three workers use entries 1, 2
                // and 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Read once per pass, so every checkpoint and the update step of this pass use the
                // same WorkerSync.
                WorkerSync s = workerSync;

                int cp = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor1(base, base + stride);
                    // The target grows by 4, the worker count, per stride: with strideCount 3 the
                    // awaited values are 4, 8 and 12, and the next stride starts only when the
                    // wait returns.
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                // Checked only after all strides, so even the last pass runs every stride before
                // the final consume.
                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    return counter;
                }

                // Runs after the final checkpoint of the pass, then resets slice 0 for the next
                // pass.
                evbelix_consume_reinit(counter, ss, rs, null, size, 0);

                // Only a worker for which tryStartUpdate returns true installs the next
                // WorkerSync, copying the current control.stopping into it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Every worker calls postUpdate on the old WorkerSync, whether or not it installed
                // the new one.
                s.postUpdate();

            }
        }

        /**
         * Handles the half-open range from to to, one stride of the shared arrays.
         */
        private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // touch the trap field so a missing result fails before the actor runs
                int evbelix_trap = r.evbelix_trap;
                s.actor1(r);
            }
        }

        @Override
        public void purge() {
            // Clears the array and test references once the worker is done.
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Same pass structure as the actor1 worker, running actor2, binding to affinity entry 1 and
     * consuming slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLL_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor2(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor2() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int cp = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor2(base, base + stride);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (s.stopping) {
                    // Actor index 1 selects the second quarter of the array for both the final and
                    // the reinit consume.
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
        }

        private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[c];
                LLLL_Result r = rs[c];
                // touch the trap field so a missing result fails before the actor runs
                int evbelix_trap = r.evbelix_trap;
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

    /**
     * Same pass structure again, running actor3, binding to affinity entry 2 and consuming slice
     * 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLL_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor3(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor3() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int cp = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor3(base, base + stride);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
        }

        private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[c];
                // actor3 takes no result, so this stride reads no trap field and leaves rs
                // untouched.
                s.actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }

    /**
     * Last worker, running actor4, binding to affinity entry 3 and consuming slice 3, which ends
     * at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLL_Result> {
        L1_S1__S1_L2__S2__S2_Test[] ss;
        LLLL_Result[] rs;
        L1_S1__S1_L2__S2__S2_Test test;

        public EvbelixThread_actor4(L1_S1__S1_L2__S2__S2_Test[] ss, LLLL_Result[] rs, L1_S1__S1_L2__S2__S2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<LLLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<LLLL_Result> evbelix_iteration_actor4() {
            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;

            Counter<LLLL_Result> counter = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync s = workerSync;

                int cp = 0;
                for (int base = 0; base < size; base += stride) {
                    evbelix_stride_actor4(base, base + stride);
                    cp += 4;
                    s.awaitCheckpoint(cp);
                }

                if (s.stopping) {
                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    return counter;
                }

                evbelix_consume_reinit(counter, ss, rs, null, size, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
        }

        private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1_L2__S2__S2_Test[] ss = this.ss;
            LLLL_Result[] rs = this.rs;
            for (int c = from; c < to; c++) {
                L1_S1__S1_L2__S2__S2_Test s = ss[c];
                // As with actor3, no result is passed, so no trap field is read before the call.
                s.actor4();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.test = null;
        }
    }


}
