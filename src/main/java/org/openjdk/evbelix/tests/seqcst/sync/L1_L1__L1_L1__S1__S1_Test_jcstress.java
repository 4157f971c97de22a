/*
 * Drives four worker threads that each repeatedly call one actor method on a shared array of
 * L1_L1__L1_L1__S1__S1_Test instances, then runs arbiter on each instance and tallies its
 * IIIII_Result in a Counter. sanityCheck first runs the four actors once on a single instance,
 * then hands a resource estimator to config before any timed run. internalRun builds the arrays,
 * starts the workers, sleeps for config.time and raises control.stopping. Workers step through the
 * whole array in strides, meeting at WorkerSync checkpoints; after each pass every worker consumes
 * its own quarter of the instances, and one worker installs a fresh WorkerSync for the next pass.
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
 * Runner typed on IIIII_Result; the four actor methods run on separate threads, and arbiter runs
 * once per instance only after all four actors have finished with it.
 */
public final class L1_L1__L1_L1__S1__S1_Test_jcstress extends Runner<IIIII_Result> {
    /**
     * Replaced between passes by whichever worker wins tryStartUpdate; volatile so the other
     * workers see the new object when they load it at the top of their next pass.
     */
    volatile WorkerSync workerSync;

    public L1_L1__L1_L1__S1__S1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The single-instance API check runs first, so an exception thrown by an actor or arbiter
     * propagates out before the estimator runs many instances.
     */
    @Override
    public void sanityCheck(Counter<IIIII_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Runs actor1 once on the shared instance s with the shared result r; t is passed null where
     * this thread is built and is only cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L1__L1_L1__S1__S1_Test t;
        L1_L1__L1_L1__S1__S1_Test s;
        IIIII_Result r;


        public EvbelixThread_APICheck_actor1(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, IIIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
                s.actor1(r);
        }

        /**
         * Drops the references after join so the instance and result can be collected; it is
         * called only after throwable() has been checked.
         */
        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L1__L1_L1__S1__S1_Test t;
        L1_L1__L1_L1__S1__S1_Test s;
        IIIII_Result r;


        public EvbelixThread_APICheck_actor2(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, IIIII_Result r) {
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

    /**
     * Same as the actor1 check thread, except actor3 takes no result argument, so r is only stored
     * and cleared.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L1__L1_L1__S1__S1_Test t;
        L1_L1__L1_L1__S1__S1_Test s;
        IIIII_Result r;


        public EvbelixThread_APICheck_actor3(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, IIIII_Result r) {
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

    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L1__L1_L1__S1__S1_Test t;
        L1_L1__L1_L1__S1__S1_Test s;
        IIIII_Result r;


        public EvbelixThread_APICheck_actor4(L1_L1__L1_L1__S1__S1_Test t, L1_L1__L1_L1__S1__S1_Test s, IIIII_Result r) {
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
     * All four threads share one instance and one result, so the actors race on the same fields.
     * Joins happen in actor order, and the first thread found holding a throwable has it rethrown.
     */
    private void evbelix_sanityCheck_API(Counter<IIIII_Result> counter) throws Throwable {
        L1_L1__L1_L1__S1__S1_Test e = new L1_L1__L1_L1__S1__S1_Test();
        IIIII_Result i = new IIIII_Result();

        VoidThread evbelix_thread_actor1 = new EvbelixThread_APICheck_actor1(null, e, i);
        VoidThread evbelix_thread_actor2 = new EvbelixThread_APICheck_actor2(null, e, i);
        VoidThread evbelix_thread_actor3 = new EvbelixThread_APICheck_actor3(null, e, i);
        VoidThread evbelix_thread_actor4 = new EvbelixThread_APICheck_actor4(null, e, i);

        // All four threads are started before any join, so the actors can overlap on the one
        // instance.
        evbelix_thread_actor1.start();
        evbelix_thread_actor2.start();
        evbelix_thread_actor3.start();
        evbelix_thread_actor4.start();

        evbelix_thread_actor1.join();
        if (evbelix_thread_actor1.throwable() != null) throw evbelix_thread_actor1.throwable();
        evbelix_thread_actor1.purge();

        evbelix_thread_actor2.join();
        if (evbelix_thread_actor2.throwable() != null) throw evbelix_thread_actor2.throwable();
        evbelix_thread_actor2.purge();

        evbelix_thread_actor3.join();
        if (evbelix_thread_actor3.throwable() != null) throw evbelix_thread_actor3.throwable();
        evbelix_thread_actor3.purge();

        evbelix_thread_actor4.join();
        if (evbelix_thread_actor4.throwable() != null) throw evbelix_thread_actor4.throwable();
        evbelix_thread_actor4.purge();

        // arbiter runs only after all four joins, so it sees every actor's writes; the result is
        // then recorded once with count 1.
        e.arbiter(i);

        counter.record(i, 1);

    }

    /**
     * Runs one actor over a whole array in a LongThread. The returned long is the difference
     * between two AllocProfileSupport.getAllocatedBytes readings around the loop, so runWith can
     * add each worker's allocation to its cost.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {

        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);

        }

        /**
         * Walks indices 0 to size-1 in order, calling actor1 on each instance with its matching
         * result; ss and rs must both hold at least size entries.
         */
        private void evbelix_check_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor1(rs[i]);
            }
        }

        /**
         * Only the arrays are cleared; size is kept but is not read after the run.
         */
        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {

        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);

        }

        private void evbelix_check_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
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
     * Like the other resource-check threads, but actor3 takes no result, so rs is only carried and
     * cleared.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {

        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);

        }

        private void evbelix_check_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                ss[i].actor3();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {

        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startTime = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss, rs, size);
            long endTime = AllocProfileSupport.getAllocatedBytes();
            return (endTime - startTime);

        }

        private void evbelix_check_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, int size) {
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
     * Measures the cost of a run for a given iteration count; results recorded here go into the
     * same counter as the API check.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIIII_Result> counter;

        public TestResourceEstimator(Counter<IIIII_Result> counter) {
            this.counter = counter;
        }

        /**
         * Adds to costs rather than overwriting them, so repeated calls accumulate: costs[0] gets
         * allocated bytes and costs[1] gets elapsed nanoseconds.
         */
        @Override
        public void runWith(int iters, long[] costs) {
            long startTime = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh instance and result per iteration; with iters 0 the arrays are empty, the
            // threads loop zero times and only setup cost is added.
            L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[iters];
            IIIII_Result[] rs = new IIIII_Result[iters];
            for (int i = 0; i < iters; i++) {
                L1_L1__L1_L1__S1__S1_Test s = new L1_L1__L1_L1__S1__S1_Test();
                rs[i] = new IIIII_Result();
                ss[i] = s;
            }

            LongThread evbelix_thread_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, iters);
            LongThread evbelix_thread_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, iters);
            LongThread evbelix_thread_actor3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, iters);
            LongThread evbelix_thread_actor4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, iters);

            evbelix_thread_actor1.start();
            evbelix_thread_actor2.start();
            evbelix_thread_actor3.start();
            evbelix_thread_actor4.start();

            // Each join is wrapped on its own, so an interrupt while waiting on one thread still
            // lets the later ones be joined; an interrupted join adds no result for that thread.
            try {
                evbelix_thread_actor1.join();
                // costs[0] collects each worker's own allocation here, on top of the caller-side
                // difference added at the end.
                costs[0] += evbelix_thread_actor1.result();
                evbelix_thread_actor1.purge();
            } catch (InterruptedException ex) { }

            try {
                evbelix_thread_actor2.join();
                costs[0] += evbelix_thread_actor2.result();
                evbelix_thread_actor2.purge();
            } catch (InterruptedException ex) { }

            try {
                evbelix_thread_actor3.join();
                costs[0] += evbelix_thread_actor3.result();
                evbelix_thread_actor3.purge();
            } catch (InterruptedException ex) { }

            try {
                evbelix_thread_actor4.join();
                costs[0] += evbelix_thread_actor4.result();
                evbelix_thread_actor4.purge();
            } catch (InterruptedException ex) { }

            // arbiter is applied only after every join, and results are recorded in a separate
            // loop after all arbiters have run.
            for (int i = 0; i < iters; i++) {
                ss[i].arbiter(rs[i]);
            }

            for (int i = 0; i < iters; i++) {
                counter.record(rs[i], 1);
            }

            long endTime = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();
            // Example: if the workers report 400, 300, 0 and 0 bytes and the caller's difference
            // is 2000, costs[0] grows by 2700; costs[1] grows by the wall time of the whole call.
            costs[0] += (endAlloc - startAlloc);
            costs[1] += (endTime - startTime);

        }
    }

    /**
     * Hands an estimator bound to this counter to config.adjustStrideCount, which receives runWith
     * as its way to measure a run.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIIII_Result> counter) throws Throwable {
        TestResourceEstimator re = new TestResourceEstimator(counter);
        config.adjustStrideCount(re);
    }

    /**
     * Sets up one run and returns the started worker threads without joining them; each thread's
     * internalRun yields its own Counter.
     */
    @Override
    public ArrayList<CounterThread<IIIII_Result>> internalRun() {
        int actors = 4;
        int strideSize = config.strideSize;
        int strides  = config.strideCount;
        // Total instances per pass. For example, strideSize 100 and strideCount 40 give 4000
        // instances, walked by each worker in 40 strides of 100.
        int iters = strideSize * strides;

        L1_L1__L1_L1__S1__S1_Test[] ss = new L1_L1__L1_L1__S1__S1_Test[iters];
        IIIII_Result[] rs = new IIIII_Result[iters];
        for (int i = 0; i < iters; i++) {
            ss[i] = new L1_L1__L1_L1__S1__S1_Test();
            rs[i] = new IIIII_Result();
        }

        // The first sync starts with stopping false and a party count of 4, matching the four
        // workers and the step by which each worker's checkpoint grows.
        workerSync = new WorkerSync(false, actors, config.spinLoopStyle);
        // Cleared before any worker starts. Workers copy this flag into each new WorkerSync, so a
        // stale true would end the run after its first pass.
        control.stopping = false;

        // A binding failure is ignored and the run continues unbound; each worker later binds
        // itself to its own entry of localAffinityMap.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                /* Not lucky. Continue then. */
            }
        }

        ArrayList<CounterThread<IIIII_Result>> evbelix_threads = new ArrayList<>(actors);

        // All four workers share the same two arrays; test is given null and is only passed on to
        // the consume methods, which do not read it.
        evbelix_threads.add(new EvbelixThread_actor1(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor2(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor3(ss, rs, null));
        evbelix_threads.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIIII_Result> r : evbelix_threads) {
            r.start();
        }

        // The run lasts config.time milliseconds. With 0 or less the flag is raised at once, yet
        // workers still do at least two passes, since only a WorkerSync built after this point
        // carries stopping true.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // pass
            }
        }

        // Raising the flag does not stop workers directly: it is copied into the next WorkerSync,
        // and workers leave after finishing a pass on a sync whose stopping is true.
        control.stopping = true;

        return evbelix_threads;
    }

    /**
     * Final consume for one worker: actors here is a worker number from 0 to 3 that selects a
     * quarter of the arrays. Each instance in it gets arbiter and is recorded, with no reset
     * because no further pass follows.
     */
    public static void evbelix_ni_consume_final(Counter<IIIII_Result> counter, L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test, int iters, int actors) {
        // Integer division splits iters into four adjacent slices with no gaps or overlaps; for
        // example, iters 10 gives [0,2), [2,5), [5,7) and [7,10) for workers 0 to 3.
        int from = actors * iters / 4;
        int to  = (actors + 1) * iters / 4;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];

            ss[c].arbiter(r);

            counter.record(r, 1);
        }
    }

    /**
     * Between-pass consume: same quarter split as the final consume, but each instance and result
     * is reset after recording so the next pass starts from zeroed state.
     */
    public static void evbelix_consume_reinit(Counter<IIIII_Result> counter, L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test, int iters, int actors) {
        int from = actors * iters / 4;
        int to  = (actors + 1) * iters / 4;
        for (int c = from; c < to; c++) {
            IIIII_Result r = rs[c];
            L1_L1__L1_L1__S1__S1_Test t = ss[c];

            t.arbiter(r);

            // x1 is zeroed only after arbiter has read the outcome, so the next pass can reuse the
            // instance instead of allocating a new one.
            t.x1 = 0;

            // Recording must come before r1 to r5 are zeroed, or every tally would be of an
            // all-zero result.
            counter.record(r, 1);

            r.r1 = 0;
            r.r2 = 0;
            r.r3 = 0;
            r.r4 = 0;
            r.r5 = 0;

        }
    }

    /**
     * Worker for actor1 and slice 0; it is an inner class so it can read config, control and the
     * volatile workerSync of the enclosing runner.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test test;

        public EvbelixThread_actor1(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test) {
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
         * Each pass walks every stride of the full array, not just this worker's slice, so all
         * four actors touch every instance; the slices only divide the consume work.
         */
        private Counter<IIIII_Result> evbelix_iteration_actor1() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIIII_Result> cnt = new Counter<>();

            // Binds to slot 0 of localAffinityMap; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            for (;;) {
                // Reading the field once per pass keeps every checkpoint and the stopping check on
                // the same object, even after another worker replaces the field.
                WorkerSync s = workerSync;

                // The checkpoint restarts at 0 each pass because a fresh WorkerSync is in use;
                // with strideCount 40 the last value awaited is 160.
                checkpoint = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor1(c, c + stride);
                    // After stride k the value awaited is 4k, the same sequence on all four
                    // workers.
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                // The flag is read from the sync as it was when created, not from control, so all
                // workers make the same choice for this pass.
                if (s.stopping) {
                    L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, test, iters, 0);
                    break;
                }

                // Each worker consumes only its own slice, here slice 0, so the four slices
                // together cover every instance once per pass.
                L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, test, iters, 0);

                // Only the worker for which tryStartUpdate returns true builds the next sync,
                // reading control.stopping at that moment to seed it.
                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                // Called by every worker whether or not it won the update, after any new sync has
                // been written to the field.
                s.postUpdate();

            }
            return cnt;
        }



        /**
         * Runs actor1 on instances start to end-1 with their results; the caller's bound c +
         * stride stays within the arrays because iters is strideSize * strideCount.
         */
        private void evbelix_stride_actor1(int start, int end) {
            L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L1__L1_L1__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int traps = r.evbelix_trap;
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
     * Same loop as the actor1 worker, but it runs actor2, binds to affinity slot 1 and consumes
     * slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test test;

        public EvbelixThread_actor2(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor2() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            for (;;) {
                WorkerSync s = workerSync;

                checkpoint = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor2(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, test, iters, 1);
                    break;
                }

                L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, test, iters, 1);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return cnt;
        }



        private void evbelix_stride_actor2(int start, int end) {
            L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L1__L1_L1__S1__S1_Test s = ss[c];
                IIIII_Result r = rs[c];
                int traps = r.evbelix_trap;
                s.actor2(r);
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
     * Same loop shape with actor3, affinity slot 2 and slice 2; actor3 takes no result, so its
     * stride reads only ss.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test test;

        public EvbelixThread_actor3(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor3() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            for (;;) {
                WorkerSync s = workerSync;

                checkpoint = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor3(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, test, iters, 2);
                    break;
                }

                L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, test, iters, 2);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return cnt;
        }



        private void evbelix_stride_actor3(int start, int end) {
            L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L1__L1_L1__S1__S1_Test s = ss[c];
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
     * Last worker: actor4, affinity slot 3 and slice 3, the slice that ends exactly at iters.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIIII_Result> {
        L1_L1__L1_L1__S1__S1_Test[] ss;
        IIIII_Result[] rs;
        L1_L1__L1_L1__S1__S1_Test test;

        public EvbelixThread_actor4(L1_L1__L1_L1__S1__S1_Test[] ss, IIIII_Result[] rs, L1_L1__L1_L1__S1__S1_Test test) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.test = test;
        }

        @Override
        public Counter<IIIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIIII_Result> evbelix_iteration_actor4() {
            int iters = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int checkpoint = 0;
            Counter<IIIII_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            for (;;) {
                WorkerSync s = workerSync;

                checkpoint = 0;
                for (int c = 0; c < iters; c += stride) {
                    evbelix_stride_actor4(c, c + stride);
                    checkpoint += 4;
                    s.awaitCheckpoint(checkpoint);
                }

                if (s.stopping) {
                    L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_ni_consume_final(cnt, ss, rs, test, iters, 3);
                    break;
                }

                L1_L1__L1_L1__S1__S1_Test_jcstress.evbelix_consume_reinit(cnt, ss, rs, test, iters, 3);

                if (s.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                }
                s.postUpdate();

            }
            return cnt;
        }



        private void evbelix_stride_actor4(int start, int end) {
            L1_L1__L1_L1__S1__S1_Test[] ss = this.ss;
            IIIII_Result[] rs = this.rs;

            for (int c = start; c < end; c++) {
                L1_L1__L1_L1__S1__S1_Test s = ss[c];
                s.actor4();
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
