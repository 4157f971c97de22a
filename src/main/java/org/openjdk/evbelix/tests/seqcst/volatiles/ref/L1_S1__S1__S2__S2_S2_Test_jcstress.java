/*
 * Drives a four-actor concurrency test over instances of L1_S1__S1__S2__S2_S2_Test, each paired
 * with a three-slot LLL_Result. The sanity phase runs the four actors once on separate threads and
 * then times and measures allocation of bulk runs to tune the stride count. The main run has four
 * worker threads. Each sweeps one shared array of instances stride by stride and meets the others
 * at WorkerSync checkpoints. After each sweep every worker arbitrates and records its own quarter
 * of the results, then resets that quarter or, once its WorkerSync reports stopping, returns its
 * Counter.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLL_Result;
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
 * Runner bound to LLL_Result; the config and control objects inherited from Runner supply stride
 * sizes, run time, affinity settings and the stopping flag read below.
 */
public final class L1_S1__S1__S2__S2_S2_Test_jcstress extends Runner<LLL_Result> {

    public L1_S1__S1__S2__S2_S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<LLL_Result> counter) throws Throwable {
        // The API check runs before resource estimation, so an actor that throws fails the check
        // before any bulk run is sized or timed.
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }
    
    /**
     * One-shot thread for actor1 in the API check. The constructor stores its second argument in
     * field s and its first in t; callers pass null first, so s holds the live test instance and t
     * stays null.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_S1__S1__S2__S2_S2_Test s, L1_S1__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = s;
            this.s = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            // Only actor1 is given the result object; the other three actors take no arguments.
            s.actor1(r);
        }

        @Override
        public void purge() {
            // Clears the references once the thread has been joined, so the instance and result
            // can be collected.
            s = t = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread, including the crossed constructor assignment, but
     * runs actor2 and never uses r.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_S1__S1__S2__S2_S2_Test s, L1_S1__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = s;
            this.s = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2();
        }

        @Override
        public void purge() {
            s = t = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread; runs actor3 and never uses r.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_S1__S1__S2__S2_S2_Test s, L1_S1__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = s;
            this.s = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor3();
        }

        @Override
        public void purge() {
            s = t = null;
            r = null;
        }
    }
    /**
     * Same shape as the actor1 check thread; runs actor4 and never uses r.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_S1__S1__S2__S2_S2_Test t;
        L1_S1__S1__S2__S2_S2_Test s;
        LLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_S1__S1__S2__S2_S2_Test s, L1_S1__S1__S2__S2_S2_Test t, LLL_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = s;
            this.s = t;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor4();
        }

        @Override
        public void purge() {
            s = t = null;
            r = null;
        }
    }

    /**
     * One instance and one result are shared by all four threads. All four start before any join,
     * so their actors may overlap in any order.
     */
    private void evbelix_sanityCheck_API(Counter<LLL_Result> counter) throws Throwable {
        L1_S1__S1__S2__S2_S2_Test t = new L1_S1__S1__S2__S2_S2_Test();
        LLL_Result r = new LLL_Result();
        VoidThread thread1 = new EvbelixThread_APICheck_actor1(null, t, r);
        VoidThread thread2 = new EvbelixThread_APICheck_actor2(null, t, r);
        VoidThread thread3 = new EvbelixThread_APICheck_actor3(null, t, r);
        VoidThread thread4 = new EvbelixThread_APICheck_actor4(null, t, r);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        // Threads are joined in actor order, and the first throwable found in that order is
        // rethrown; any threads after it are then neither joined nor purged.
        thread1.join();
        if (thread1.throwable() != null) {
            throw thread1.throwable();
        }
        thread1.purge();
        thread2.join();
        if (thread2.throwable() != null) {
            throw thread2.throwable();
        }
        thread2.purge();
        thread3.join();
        if (thread3.throwable() != null) {
            throw thread3.throwable();
        }
        thread3.purge();
        thread4.join();
        if (thread4.throwable() != null) {
            throw thread4.throwable();
        }
        thread4.purge();
        // Arbitration comes only after all four joins, so it sees the final state left by every
        // actor; the outcome is recorded once.
        t.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Bulk thread for the resource check. It runs actor1 on the first iters instances and returns
     * the difference between two allocation readings taken around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        int iters;

        public EvbelixThread_ResourceCheck_actor1(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(s, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Needs s and r to hold at least iters entries; a shorter array throws
         * ArrayIndexOutOfBoundsException partway through.
         */
        private void evbelix_check_actor1(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
                    for (int t = 0; t < iters; t++) {
                L1_S1__S1__S2__S2_S2_Test test = s[t];
                LLL_Result result = r[t];
                test.actor1(result);
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 bulk thread but calls actor2; r is kept only so purge can clear it.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        int iters;

        public EvbelixThread_ResourceCheck_actor2(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(s, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        /**
         * Index t selects the same instance the other three bulk threads use at that index, so the
         * four actors race on each instance.
         */
        private void evbelix_check_actor2(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
                    for (int t = 0; t < iters; t++) {
                L1_S1__S1__S2__S2_S2_Test test = s[t];
                test.actor2();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 bulk thread but calls actor3; r is unused apart from purge.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        int iters;

        public EvbelixThread_ResourceCheck_actor3(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(s, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor3(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
                    for (int t = 0; t < iters; t++) {
                L1_S1__S1__S2__S2_S2_Test test = s[t];
                test.actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Same as the actor1 bulk thread but calls actor4; r is unused apart from purge.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        int iters;

        public EvbelixThread_ResourceCheck_actor4(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.s = s;
            this.r = r;
            this.iters = iters;
        }

        @Override
        public long internalRun() {
            long alloc = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(s, r, iters);
            return AllocProfileSupport.getAllocatedBytes() - alloc;
        }

        private void evbelix_check_actor4(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, int iters) {
                    for (int t = 0; t < iters; t++) {
                L1_S1__S1__S2__S2_S2_Test test = s[t];
                test.actor4();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
        }
    }

    /**
     * Estimator handed to the config. Each runWith call builds iters fresh pairs, runs all four
     * actors over them in parallel, arbitrates and records every result into the shared counter,
     * and adds bytes to estimates[0] and nanoseconds to estimates[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLL_Result> counter;

        public TestResourceEstimator(Counter<LLL_Result> counter) {
            this.counter = counter;
        }

        @Override
        public void runWith(int iters, long[] estimates) {
            // Both readings are taken before the arrays are built, so the whole-call totals
            // include allocating the iters instances and results.
            long time = System.nanoTime();
            long alloc = AllocProfileSupport.getAllocatedBytes();
            L1_S1__S1__S2__S2_S2_Test[] s = new L1_S1__S1__S2__S2_S2_Test[iters];
            LLL_Result[] r = new LLL_Result[iters];
            for (int t = 0; t < iters; t++) {
                L1_S1__S1__S2__S2_S2_Test test = new L1_S1__S1__S2__S2_S2_Test();
                LLL_Result result = new LLL_Result();
                s[t] = test;
                r[t] = result;
            }
            LongThread test1 = new EvbelixThread_ResourceCheck_actor1(s, r, iters);
            LongThread test2 = new EvbelixThread_ResourceCheck_actor2(s, r, iters);
            LongThread test3 = new EvbelixThread_ResourceCheck_actor3(s, r, iters);
            LongThread test4 = new EvbelixThread_ResourceCheck_actor4(s, r, iters);
            test1.start();
            test2.start();
            test3.start();
            test4.start();
            // An interrupt during a join skips that thread's result and purge and moves on to the
            // next join; the estimate then lacks that thread's share.
            try {
                test1.join();
                // estimates[0] receives each thread's own reading here and the whole-call
                // difference at the end. For example, thread readings of 100, 200, 0 and 50 bytes
                // with a whole-call difference of 5000 add 5350.
                estimates[0] += test1.result();
                test1.purge();
            } catch (InterruptedException e) {}
            try {
                test2.join();
                estimates[0] += test2.result();
                test2.purge();
            } catch (InterruptedException e) {}
            try {
                test3.join();
                estimates[0] += test3.result();
                test3.purge();
            } catch (InterruptedException e) {}
            try {
                test4.join();
                estimates[0] += test4.result();
                test4.purge();
            } catch (InterruptedException e) {}
            // Arbitration waits until all joins have returned, so each arbiter call sees the
            // finished state of its instance.
            for (int t = 0; t < iters; t++) {
                s[t].arbiter(r[t]);
            }
            for (int t = 0; t < iters; t++) {
                counter.record(r[t], 1);
            }

            // The elapsed time covers setup, the four threads, arbitration and recording, not only
            // the actor calls.
            time = System.nanoTime() - time;
            alloc = AllocProfileSupport.getAllocatedBytes() - alloc;
            estimates[0] += alloc;
            estimates[1] += time;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<LLL_Result> counter) throws Throwable {
        // The estimator shares the caller's counter, so results from these sizing runs are
        // recorded alongside the API check result.
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }

    /*
    **************************************
    This section contains internal API.
    **************************************
     */
    volatile WorkerSync workerSync;



    /**
     * Builds iters = strideSize * strideCount pairs once and reuses them for every sweep. For
     * example, strideSize 100 and strideCount 10 give 1000 pairs, and each worker reaches
     * checkpoints 4, 8, up to 40 per sweep. It starts the workers, sleeps config.time milliseconds
     * and raises the stopping flag, then returns the threads without joining them.
     */
    @Override
    public ArrayList<CounterThread<LLL_Result>> internalRun() {
        final int iters = config.strideSize * config.strideCount;
        L1_S1__S1__S2__S2_S2_Test[] s = new L1_S1__S1__S2__S2_S2_Test[iters];
        LLL_Result[] r = new LLL_Result[iters];
            for (int t = 0; t < iters; t++) {
                s[t] = new L1_S1__S1__S2__S2_S2_Test();
                r[t] = new LLL_Result();
            }
        // The first argument is the stopping flag the workers later read as workerSync.stopping,
        // and 4 is the number of workers. It must be set before the threads start, because each
        // worker reads the field as soon as it begins a sweep.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;
        // A failed bind is ignored and the run continues unbound; the workers make their own bind
        // calls further on.
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
            }
        }
        ArrayList<CounterThread<LLL_Result>> threads = new ArrayList<>(4);
        threads.add(new EvbelixThread_actor1(s, r, null));
        threads.add(new EvbelixThread_actor2(s, r, null));
        threads.add(new EvbelixThread_actor3(s, r, null));
        threads.add(new EvbelixThread_actor4(s, r, null));
        // Workers start before the sleep, so the timed window covers their sweeps.
        for (CounterThread<LLL_Result> t : threads) t.start();
        // A time of zero or less skips the sleep, and stopping is raised at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // continue
            }
        }
        // Workers do not read this directly. It reaches them through the WorkerSync built at the
        // end of a sweep from control.stopping, which they check when the following sweep ends.
        control.stopping = true;
        return threads;
    }



    /**
     * Final pass for one worker. tid picks a contiguous quarter: start = iters*tid/4, end =
     * iters*(tid+1)/4. With iters 10 the ranges are [0,2), [2,5), [5,7) and [7,10), covering every
     * index once even when iters is not a multiple of 4. Nothing is reset because no sweep
     * follows.
     */
    public static void evbelix_ni_consume_final(final Counter<LLL_Result> counter, final L1_S1__S1__S2__S2_S2_Test[] s, final LLL_Result[] r, final L1_S1__S1__S2__S2_S2_Test t, final int iters, final int tid) {
        int start = iters * tid / 4;
        int end = iters * (tid + 1) / 4;
                for (int i = start; i < end; i++) {
            LLL_Result result = r[i];
            s[i].arbiter(result);
            counter.record(result, 1L);
        }
    }

    /**
     * Uses the same quarter split as the final pass. After arbitrating and recording each entry,
     * it nulls the instance fields and result slots so the next sweep starts from null values.
     */
    public static void evbelix_consume_reinit(final Counter<LLL_Result> counter, final L1_S1__S1__S2__S2_S2_Test[] s, final LLL_Result[] r, final L1_S1__S1__S2__S2_S2_Test t, final int iters, final int tid) {
        int start = iters * tid / 4;
        int end = iters * (tid + 1) / 4;
                for (int i = start; i < end; i++) {
            LLL_Result result = r[i];
            L1_S1__S1__S2__S2_S2_Test test = s[i];
            test.arbiter(result);
            test.x1 = null;
            test.x2 = null;
            // Recording must come before the result slots are cleared, since record reads the
            // result being counted.
            counter.record(result, 1L);
            result.r1 = null;
            result.r2 = null;
            result.r3 = null;
        }
    }

    /**
     * Inner, non-static worker, so it reads the enclosing runner's config, control and current
     * workerSync. Actor index 0 selects both its affinity slot and its quarter in the consume
     * passes.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLL_Result> {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor1(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor1");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Loops over whole sweeps until it ends a sweep under a WorkerSync that reports stopping,
         * and then returns the counter holding every result it recorded.
         */
        private Counter<LLL_Result> evbelix_iteration_actor1() {
                    final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            // Binds to the affinity slot for actor index 0; the other workers use slots 1 to 3.
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                // Re-reading the volatile field at the start of each sweep picks up the WorkerSync
                // another worker installed at the end of the last one; the local copy keeps the
                // whole sweep on a single instance.
                final WorkerSync workerSync = L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int t = 0; t < iters; t+= stride) {
                            evbelix_stride_actor1(t, t + stride);
                    // The checkpoint total grows by 4, one per worker, after each stride, so after
                    // k strides it stands at 4k. All four workers pass the same sequence of
                    // values.
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                // The flag comes from the WorkerSync this sweep ran under, not from
                // control.stopping, so every worker takes the same branch.
                if (workerSync.stopping) {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, t, iters, 0);
                    return counter;
                } else {
                            // The quarter is consumed and reset before the WorkerSync handover, so
                            // the entries are cleared before this worker can begin the next sweep.
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, t, iters, 0);
                    // Only the worker for which tryStartUpdate returns true installs the
                    // replacement. All four then call postUpdate on the old instance, the one
                    // their sweep used.
                    if (workerSync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

    /**
     * Runs actor1 on indices from (inclusive) to to (exclusive). It is the only stride method that
     * passes each index's result to its actor.
     */
    private void evbelix_stride_actor1(int from, int to) {
            L1_S1__S1__S2__S2_S2_Test[] s = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor1.this.s;
            LLL_Result[] r = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor1.this.r;
            for (int t = from; t < to; t++) {
                L1_S1__S1__S2__S2_S2_Test test = s[t];
                LLL_Result result = r[t];
                int trap = result.evbelix_trap;
                test.actor1(result);
            }
        }

        /**
         * Drops the arrays once the worker is finished with them, so the shared instances and
         * results can be collected.
         */
        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Worker for actor2 at index 1; apart from the actor it calls, it matches the actor1 worker.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLL_Result> {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor2(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor2");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        /**
         * Follows the same sweep, checkpoint, consume and handover steps as the actor1 worker,
         * using affinity slot 1 and tid 1.
         */
        private Counter<LLL_Result> evbelix_iteration_actor2() {
                    final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync workerSync = L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int t = 0; t < iters; t+= stride) {
                            evbelix_stride_actor2(t, t + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, t, iters, 1);
                    return counter;
                } else {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, t, iters, 1);
                    if (workerSync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

    /**
     * Calls actor2 with no result, so r is read here but unused.
     */
    private void evbelix_stride_actor2(int from, int to) {
            L1_S1__S1__S2__S2_S2_Test[] s = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor2.this.s;
            LLL_Result[] r = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor2.this.r;
            for (int t = from; t < to; t++) {
                s[t].actor2();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Worker for actor3 at index 2; apart from the actor it calls, it matches the actor1 worker.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLL_Result> {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor3(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor3");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        /**
         * Follows the same steps as the actor1 worker with affinity slot 2 and tid 2, so it
         * consumes the third quarter of the arrays.
         */
        private Counter<LLL_Result> evbelix_iteration_actor3() {
                    final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[2]);
            }

            while (true) {
                final WorkerSync workerSync = L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int t = 0; t < iters; t+= stride) {
                            evbelix_stride_actor3(t, t + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, t, iters, 2);
                    return counter;
                } else {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, t, iters, 2);
                    if (workerSync.tryStartUpdate()) {
                        L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

    /**
     * Calls actor3 on each instance in [from, to); results are not touched.
     */
    private void evbelix_stride_actor3(int from, int to) {
            L1_S1__S1__S2__S2_S2_Test[] s = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor3.this.s;
            LLL_Result[] r = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor3.this.r;
            for (int t = from; t < to; t++) {
                s[t].actor3();
            }
        }

        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

    /**
     * Worker for actor4 at index 3; apart from the actor it calls, it matches the actor1 worker.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLL_Result> {
        L1_S1__S1__S2__S2_S2_Test[] s;
        LLL_Result[] r;
        L1_S1__S1__S2__S2_S2_Test t;

        public EvbelixThread_actor4(L1_S1__S1__S2__S2_S2_Test[] s, LLL_Result[] r, L1_S1__S1__S2__S2_S2_Test t) {
            super("EvbelixThread_actor4");
            this.s = s;
            this.r = r;
            this.t = t;
        }

        @Override
        public Counter<LLL_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        /**
         * Follows the same steps as the actor1 worker with affinity slot 3 and tid 3. Its quarter
         * runs to index iters, so it takes any remainder left by the integer division.
         */
        private Counter<LLL_Result> evbelix_iteration_actor4() {
                    final int iters = config.strideSize * config.strideCount;
            final int stride = config.strideSize;
            Counter<LLL_Result> counter = new Counter<>();
            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[3]);
            }

            while (true) {
                final WorkerSync workerSync = L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync;
                int checkpoint = 0;
                for (int t = 0; t < iters; t+= stride) {
                            evbelix_stride_actor4(t, t + stride);
                    checkpoint += 4;
                    workerSync.awaitCheckpoint(checkpoint);
                }

                if (workerSync.stopping) {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_ni_consume_final(counter, s, r, t, iters, 3);
                    return counter;
                } else {
                            L1_S1__S1__S2__S2_S2_Test_jcstress.evbelix_consume_reinit(counter, s, r, t, iters, 3);
                    if (workerSync.tryStartUpdate()) {
                        // Whichever worker replaces the WorkerSync passes control.stopping as it
                        // stands now. A stop raised after this point is only seen at the end of a
                        // later sweep.
                        L1_S1__S1__S2__S2_S2_Test_jcstress.this.workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    workerSync.postUpdate();
                }
            }
        }

    /**
     * Calls actor4 on each instance in [from, to); results are not touched.
     */
    private void evbelix_stride_actor4(int from, int to) {
            L1_S1__S1__S2__S2_S2_Test[] s = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor4.this.s;
            LLL_Result[] r = L1_S1__S1__S2__S2_S2_Test_jcstress.EvbelixThread_actor4.this.r;
            for (int t = from; t < to; t++) {
                s[t].actor4();
            }
        }

        /**
         * Releases the arrays and the unused t reference after the worker has returned its
         * counter.
         */
        @Override
        public void purge() {
            s = null;
            r = null;
            t = null;
        }
    }

}
