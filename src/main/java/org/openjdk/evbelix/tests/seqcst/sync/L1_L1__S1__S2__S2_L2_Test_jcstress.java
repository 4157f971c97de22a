/*
 * Runs a four-actor concurrency test over many instances of L1_L1__S1__S2__S2_L2_Test and tallies
 * each instance's IIIII_Result in a Counter. sanityCheck first runs all four actors once on a
 * single instance in separate threads. It then hands a resource estimator to the config, which
 * times a trial run and measures its allocation. internalRun fills shared arrays of states and
 * results, starts four CounterThread workers and, after the configured time, sets
 * control.stopping. Each worker runs its actor over the whole array stride by stride, meeting the
 * others at WorkerSync checkpoints, then arbitrates, records and resets its own quarter of the
 * entries before the next round.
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

/**
 * The config and control used throughout come from the Runner base class; each worker thread below
 * reads them through the enclosing instance.
 */
public final class L1_L1__S1__S2__S2_L2_Test_jcstress extends Runner<IIIII_Result> {

    /**
     * One instance is shared by all four workers. It is volatile so that a replacement published
     * by whichever worker wins tryStartUpdate is seen by the others when they read it at the top
     * of their next round. Each worker copies it into a local lws, so a round uses one instance
     * from start to end.
     */
    volatile WorkerSync workerSync;


    public L1_L1__S1__S2__S2_L2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API check runs first, so an exception thrown by an actor surfaces from a single run
     * before the resource estimate runs many instances.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 on the one state and result shared by all four API-check threads. The t field is
     * stored and cleared, but only test and result are used by internalRun.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

        /**
         * Always passed null by evbelix_sanityCheck_API.
         */
        L1_L1__S1__S2__S2_L2_Test t;
        L1_L1__S1__S2__S2_L2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor1(L1_L1__S1__S2__S2_L2_Test t, L1_L1__S1__S2__S2_L2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor1(result);
        }

        /**
         * Called by evbelix_sanityCheck_API after join, so the thread object no longer holds the
         * state once its run is over.
         */
        @Override
        public void purge() {
            this.t = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor2 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

        L1_L1__S1__S2__S2_L2_Test t;
        L1_L1__S1__S2__S2_L2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor2(L1_L1__S1__S2__S2_L2_Test t, L1_L1__S1__S2__S2_L2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor2();
        }

        @Override
        public void purge() {
            this.t = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, but actor3 takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {

        L1_L1__S1__S2__S2_L2_Test t;
        L1_L1__S1__S2__S2_L2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor3(L1_L1__S1__S2__S2_L2_Test t, L1_L1__S1__S2__S2_L2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor3();
        }

        @Override
        public void purge() {
            this.t = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * Same shape as the actor1 check thread, and like actor1 it passes the shared result to
     * actor4.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {

        L1_L1__S1__S2__S2_L2_Test t;
        L1_L1__S1__S2__S2_L2_Test test;
        IIIII_Result result;

        public EvbelixThread_APICheck_actor4(L1_L1__S1__S2__S2_L2_Test t, L1_L1__S1__S2__S2_L2_Test test, IIIII_Result result) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.test = test;
            this.result = result;
        }

        @Override
        public void internalRun() {
            test.actor4(result);
        }

        @Override
        public void purge() {
            this.t = null;
            this.test = null;
            this.result = null;
        }
    }

    /**
     * All four threads are started before any is joined, so the actors may overlap on the one
     * state just as in the real run. The single outcome is arbitrated and recorded once with count
     * 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__S1__S2__S2_L2_Test test = new L1_L1__S1__S2__S2_L2_Test();
        IIIII_Result result = new IIIII_Result();
        VoidThread threadActor1 = new EvbelixThread_APICheck_actor1(null, test, result);
        VoidThread threadActor2 = new EvbelixThread_APICheck_actor2(null, test, result);
        VoidThread threadActor3 = new EvbelixThread_APICheck_actor3(null, test, result);
        VoidThread threadActor4 = new EvbelixThread_APICheck_actor4(null, test, result);
        threadActor1.start();
        threadActor2.start();
        threadActor3.start();
        threadActor4.start();
        threadActor1.join();
        // A non-null throwable() is rethrown at once. The remaining threads are then not joined or
        // purged, and the arbiter does not run.
        if (threadActor1.throwable() != null) {
            throw threadActor1.throwable();
        }
        threadActor1.purge();
        threadActor2.join();
        if (threadActor2.throwable() != null) {
            throw threadActor2.throwable();
        }
        threadActor2.purge();
        threadActor3.join();
        if (threadActor3.throwable() != null) {
            throw threadActor3.throwable();
        }
        threadActor3.purge();
        threadActor4.join();
        if (threadActor4.throwable() != null) {
            throw threadActor4.throwable();
        }
        threadActor4.purge();
        // The arbiter runs only after all four joins, so it sees every actor's writes to the state
        // and the result.
        test.arbiter(result);
        counter.record(result, 1);
    }

    /**
     * Runs actor1 across the first size entries of the trial arrays. It returns the difference of
     * two getAllocatedBytes readings taken around that loop, which TestResourceEstimator adds into
     * cookies[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            // For example, readings of 1000 before and 1480 after make internalRun return 480.
            long cookie = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cookie;
        }


        /**
         * length is the size given to the constructor; both arrays must hold at least that many
         * entries or the loop throws ArrayIndexOutOfBoundsException.
         */
        private void evbelix_check_actor1(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread but calls actor2, which takes no result, so rs is held
     * and cleared yet never read.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cookie = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cookie;
        }


        private void evbelix_check_actor2(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor2();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread but calls actor3, which takes no result, so rs is held
     * and cleared yet never read.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cookie = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cookie;
        }


        private void evbelix_check_actor3(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Mirrors the actor1 resource thread and, like it, passes each entry's result to actor4.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long cookie = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            return AllocProfileSupport.getAllocatedBytes() - cookie;
        }


        private void evbelix_check_actor4(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, int length) {
            for (int i = 0; i < length; i++) {
                ss[i].actor4(rs[i]);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Handed to config.adjustStrideCount. Each runWith call is one complete trial of size
     * instances, and its outcomes are also recorded into the counter given here.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * cookies[0] gathers allocated bytes and cookies[1] gathers elapsed nanoseconds. Both are
         * added to rather than overwritten, so repeated calls accumulate.
         */
        @Override
        public void runWith(int size, long[] cookies) {

            // Both readings are taken before the arrays are built, so the cost of allocating size
            // states and results counts towards the totals.
            long pre1 = System.nanoTime();
            long pre0 = AllocProfileSupport.getAllocatedBytes();

            L1_L1__S1__S2__S2_L2_Test[] ss = new L1_L1__S1__S2__S2_L2_Test[size];
            IIIII_Result[] rs = new IIIII_Result[size];

            for (int i = 0; i < size; i++) {
                L1_L1__S1__S2__S2_L2_Test test = new L1_L1__S1__S2__S2_L2_Test();
                IIIII_Result result = new IIIII_Result();
                rs[i] = result;
                ss[i] = test;
            }

            LongThread threadActor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread threadActor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread threadActor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread threadActor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            threadActor1.start();
            threadActor2.start();
            threadActor3.start();
            threadActor4.start();

            // An interrupted join is swallowed. That thread's result is then not added to
            // cookies[0] and it is not purged, but the trial goes on.
            try {
                threadActor1.join();
                cookies[0] += threadActor1.result();
                threadActor1.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor2.join();
                cookies[0] += threadActor2.result();
                threadActor2.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor3.join();
                cookies[0] += threadActor3.result();
                threadActor3.purge();
            } catch (InterruptedException e) {
            }

            try {
                threadActor4.join();
                cookies[0] += threadActor4.result();
                threadActor4.purge();
            } catch (InterruptedException e) {
            }

            // Arbitration waits until every thread has been joined, so no actor still writes to an
            // entry being judged.
            for (int i = 0; i < size; i++) {
                ss[i].arbiter(rs[i]);
            }

            // Each of the size outcomes is recorded with count 1; for example, size 100 adds 100
            // samples to the counter.
            for (int i = 0; i < size; i++) {
                counter.record(rs[i], 1);
            }

            long post1 = System.nanoTime();
            long post0 = AllocProfileSupport.getAllocatedBytes();

            // cookies[0] receives the whole trial's allocation on top of the per-thread sums added
            // above. For example, pre0 of 5000 and post0 of 9000 add 4000 more. cookies[1] gets
            // the wall time of the trial.
            cookies[0] += (post0 - pre0);
            cookies[1] += (post1 - pre1);
        }
    }

    /**
     * The stride count that internalRun later reads from config is set by this call.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        // The total number of entries in the arrays. For example, a strideSize of 256 and a
        // strideCount of 4 give 1024 entries, which each worker walks as 4 strides of 256.
        int stride = config.strideSize * config.strideCount;
        L1_L1__S1__S2__S2_L2_Test[] ss = new L1_L1__S1__S2__S2_L2_Test[stride];
        IIIII_Result[] rs = new IIIII_Result[stride];

        for (int i = 0; i < stride; i++) {
            L1_L1__S1__S2__S2_L2_Test t = new L1_L1__S1__S2__S2_L2_Test();
            IIIII_Result r = new IIIII_Result();
            rs[i] = r;
            ss[i] = t;
        }

        // Four parties, one per worker. The first argument is false here, while the workers'
        // replacements pass control.stopping in that position, and workers read lws.stopping to
        // leave the loop.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        // Cleared before any worker starts, so the first replacement WorkerSync does not carry a
        // stop from an earlier run.
        control.stopping = false;

        // A failure from tryBind is ignored, and the test runs without that binding.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }

        // Every worker is given null for test, so the test argument each one passes to the consume
        // methods is null.
        ArrayList<CounterThread<IIIII_Result>> threads = new ArrayList<CounterThread<IIIII_Result>>(4);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));
        threads.add(new EvbelixThread_actor3(ss, rs, null));
        threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread thread : threads) {
            thread.start();
        }

        // With a time of zero or less the stop flag is set at once. Workers still complete at
        // least one full pass, because they only check for stopping after a pass.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // Time to go
            }
        }

        // Workers are not halted directly. The flag is copied into the next WorkerSync built by
        // tryStartUpdate, and workers break once a pass on that instance finishes. The threads may
        // still be running when they are returned.
        control.stopping = true;

        return threads;
    }


    /**
     * Splits the stride into four quarters by integer division, so the parts meet without gaps or
     * overlap. For example, stride 10 gives 0-2, 2-5, 5-7 and 7-10 for threads 0 to 3. The state
     * is not reset because no round follows. stride times 4 must fit in an int.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test, int stride, int threadNum) {
        // Process the results one last time. We are stopping.

        int from = (stride * threadNum) / 4;
        int to = (stride * (threadNum + 1)) / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L1__S1__S2__S2_L2_Test t = ss[i];

            t.arbiter(r);
            counter.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test, int stride, int threadNum) {
        // Uses the same split as evbelix_ni_consume_final, so each worker handles only its own
        // quarter, and the four quarters together cover every entry once per round.
        int from = (stride * threadNum) / 4;
        int to = (stride * (threadNum + 1)) / 4;
        for (int i = from; i < to; i++) {
            IIIII_Result r = rs[i];
            L1_L1__S1__S2__S2_L2_Test t = ss[i];

            // Process current results
            t.arbiter(r);
            counter.record(r, 1);


            // Reinit state for next iteration
            t.x1 = 0;
            t.x2 = 0;

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;
        }
    }




    /**
     * An inner class, not static, so it reads config, control and the shared workerSync of the
     * runner that built it.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor1(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }


        /**
         * Each round runs actor1 over every stride, waiting at a checkpoint after each one. The
         * worker then either stops, or consumes its quarter, helps replace the WorkerSync and
         * calls postUpdate before the next round. The counter returned is private to this thread.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                // Index 0 of the affinity map belongs to actor1; the other workers use indexes 1
                // to 3.
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                WorkerSync lws = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor1(off, off + strideSize);
                    // The target rises by 4 per stride, matching the four parties of WorkerSync;
                    // with strideCount 4 the awaited values are 4, 8, 12 and 16.
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                // Stopping is tested only after a full pass. The last pass is therefore consumed
                // by evbelix_ni_consume_final, with no reset.
                if (lws.stopping) {
                    break;
                }

                // threadNum 0 selects the first quarter of the arrays.
                evbelix_consume_reinit(counter, ss, rs, test, stride, 0);

                // A worker that gets true from tryStartUpdate publishes a fresh WorkerSync that
                // carries the current stop flag. Every worker then calls postUpdate on the old
                // instance, and the next round starts by reading workerSync again.
                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                lws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, stride, 0);
            return counter;
        }

        /**
         * Runs actor1 on entries off to lim - 1, passing each entry's own result; lim is
         * exclusive.
         */
        private void evbelix_stride_actor1(int off, int lim) {
            L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = off; i < lim; i++) {
                L1_L1__S1__S2__S2_L2_Test t = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;

                t.actor1(r);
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
     * Mirrors the actor1 worker, with affinity index 1 and quarter 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor2(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }


        /**
         * Same round structure as the actor1 worker: strides with checkpoints, then stop or
         * consume-reinit, WorkerSync update and postUpdate.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                WorkerSync lws = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor2(off, off + strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                if (lws.stopping) {
                    break;
                }

                // threadNum 1 selects the second quarter, for example entries 256 to 511 of 1024.
                evbelix_consume_reinit(counter, ss, rs, test, stride, 1);

                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                lws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, stride, 1);
            return counter;
        }

        /**
         * actor2 takes no result, so only the state array is read in this loop.
         */
        private void evbelix_stride_actor2(int off, int lim) {
            L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = off; i < lim; i++) {
                L1_L1__S1__S2__S2_L2_Test t = ss[i];

                t.actor2();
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
     * Mirrors the actor1 worker, with affinity index 2 and quarter 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor3(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }


        /**
         * Same round structure as the other workers, running actor3 for each stride.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                WorkerSync lws = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor3(off, off + strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                if (lws.stopping) {
                    break;
                }

                // threadNum 2 selects the third quarter, for example entries 512 to 767 of 1024.
                evbelix_consume_reinit(counter, ss, rs, test, stride, 2);

                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                lws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, stride, 2);
            return counter;
        }

        /**
         * actor3 takes no result, so only the state array is read in this loop.
         */
        private void evbelix_stride_actor3(int off, int lim) {
            L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = off; i < lim; i++) {
                L1_L1__S1__S2__S2_L2_Test t = ss[i];

                t.actor3();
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
     * Mirrors the actor1 worker, with affinity index 3 and the last quarter.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {

        L1_L1__S1__S2__S2_L2_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__S1__S2__S2_L2_Test test;

        public EvbelixThread_actor4(L1_L1__S1__S2__S2_L2_Test[] ss, IIIII_Result[] rs, L1_L1__S1__S2__S2_L2_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }


        /**
         * Same round structure as the other workers, running actor4 for each stride.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int stride = config.strideSize * config.strideCount;
            int strideSize = config.strideSize;
            Counter<IIIII_Result> counter = new Counter<IIIII_Result>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                WorkerSync lws = workerSync;
                int checkpoint = 0;
                for (int off = 0; off < stride; off += strideSize) {
                    evbelix_stride_actor4(off, off + strideSize);
                    checkpoint += 4;
                    lws.awaitCheckpoint(checkpoint);
                }

                if (lws.stopping) {
                    break;
                }

                // threadNum 3 selects the last quarter, which runs to stride itself, so no entry
                // is left out by rounding.
                evbelix_consume_reinit(counter, ss, rs, test, stride, 3);

                if (lws.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }

                lws.postUpdate();
            }
            evbelix_ni_consume_final(counter, ss, rs, test, stride, 3);
            return counter;
        }

        /**
         * Like actor1, actor4 receives each entry's own result, so both arrays are read for
         * entries off to lim - 1.
         */
        private void evbelix_stride_actor4(int off, int lim) {
            L1_L1__S1__S2__S2_L2_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int i = off; i < lim; i++) {
                L1_L1__S1__S2__S2_L2_Test t = ss[i];
                IIIII_Result r = rs[i];
                int trap = r.evbelix_trap;

                t.actor4(r);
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
