/*
 * Runs a four-thread stress test on L1_L2__L2_L2__S1__S2_Test instances, with one LLLLLL_Result
 * paired to each instance. sanityCheck first runs all four actors once on a single instance,
 * throwing any error a thread reports, and then makes a timed, allocation-counted pass through
 * ForkedTestConfig.adjustStrideCount. internalRun builds size = strideSize * strideCount
 * instance/result pairs and starts one worker per actor. It sleeps for config.time milliseconds,
 * then sets control.stopping. The workers move through the arrays one stride at a time, meeting at
 * checkpoints on a shared WorkerSync; between rounds each worker runs arbiter on its own quarter
 * of the pairs, records the results and resets that quarter, until a WorkerSync built after the
 * stop request ends the loop.
 */
package org.openjdk.evbelix.tests.seqcst.volatiles.ref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.LLLLLL_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.util.Counter;

/**
 * Harness for L1_L2__L2_L2__S1__S2_Test
 */
public final class L1_L2__L2_L2__S1__S2_Test_jcstress extends Runner<LLLLLL_Result> {

    /**
     * Barrier for the current round, shared by the four workers. It is volatile so that a
     * replacement written by one worker during the consume step is seen by the others when they
     * read the field at the top of their next round; each worker keeps the value in a local for
     * the whole round.
     */
    volatile WorkerSync workerSync;

    public L1_L2__L2_L2__S1__S2_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }

    /**
     * The API pass runs before the resource pass, so a throwable from any actor in the
     * single-instance run propagates before any sizing work starts.
     */
    @Override
    public void sanityCheck(Counter<LLLLLL_Result> counter) throws Throwable {
        evbelix_sanityCheck_API(counter);
        evbelix_sanityCheck_Resource(counter);
    }

    /**
     * Calls actor1 on the one shared instance s with result r, once. purge drops the references
     * after the thread has been joined.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor1(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
            t = null;
            s = null;
            r = null;
        }
    }

    /**
     * Calls actor2 on the shared instance s with result r, once.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor2(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
     * Calls actor3 on the shared instance s; actor3 takes no result, so r is only held here.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor3(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
     * Calls actor4 on the shared instance s; like actor3 it takes no result argument.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        L1_L2__L2_L2__S1__S2_Test t;
        L1_L2__L2_L2__S1__S2_Test s;
        LLLLLL_Result r;

        public EvbelixThread_APICheck_actor4(L1_L2__L2_L2__S1__S2_Test t, L1_L2__L2_L2__S1__S2_Test s, LLLLLL_Result r) {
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
     * All four threads share one instance and one result, and all are started before the first
     * join, so the actors can overlap in time. The joins run in order 1 to 4, and each joined
     * thread's throwable is rethrown before the next thread is joined.
     */
    private void evbelix_sanityCheck_API(Counter<LLLLLL_Result> counter) throws Throwable {
        L1_L2__L2_L2__S1__S2_Test s = new L1_L2__L2_L2__S1__S2_Test();
        LLLLLL_Result r = new LLLLLL_Result();

        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, s, r);
        final VoidThread t2 = new EvbelixThread_APICheck_actor2(null, s, r);
        final VoidThread t3 = new EvbelixThread_APICheck_actor3(null, s, r);
        final VoidThread t4 = new EvbelixThread_APICheck_actor4(null, s, r);

        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t1.join();
        if (t1.throwable() != null) throw t1.throwable();
        t1.purge();
        t2.join();
        if (t2.throwable() != null) throw t2.throwable();
        t2.purge();
        t3.join();
        if (t3.throwable() != null) throw t3.throwable();
        t3.purge();
        t4.join();
        if (t4.throwable() != null) throw t4.throwable();
        t4.purge();

        // arbiter runs only after all four joins have returned, so it sees the state the actors
        // left behind. The result is then recorded once, with a count of 1.
        s.arbiter(r);
        counter.record(r, 1);
    }

    /**
     * Calls actor1 on each of the first size instances, paired with rs[c]. Returns the difference
     * between two getAllocatedBytes readings taken just before and just after the loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            check_actor1(ss, rs, size);
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void check_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            for (int c = 0; c < size; c++) {
                ss[c].actor1(rs[c]);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }

    }

    /**
     * Same as the actor1 resource thread, but it calls actor2 with each paired result.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            check_actor2(ss, rs, size);
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void check_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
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
     * Calls actor3 on each of the first size instances; rs is held but not passed to actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            check_actor3(ss, rs, size);
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void check_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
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
     * Calls actor4 on each of the first size instances and returns the byte difference measured
     * around that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            check_actor4(ss, rs, size);
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            return stopAlloc - startAlloc;
        }

        private void check_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, int size) {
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
     * The sizing probe handed to adjustStrideCount. Each runWith call adds bytes to results[0] and
     * nanoseconds to results[1] with +=, so repeated calls on the same array accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {

        final Counter<LLLLLL_Result> counter;

        public TestResourceEstimator(Counter<LLLLLL_Result> counter) {
            this.counter = counter;
        }

        /**
         * Builds size fresh pairs, runs the four actors over all of them on separate threads, then
         * runs arbiter and records every pair. With size 100, each actor is called 100 times and
         * the counter receives 100 records.
         */
        @Override
        public void runWith(int size, long[] results) {
            long startTime = System.nanoTime();
            long startAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();
            L1_L2__L2_L2__S1__S2_Test[] ss = new L1_L2__L2_L2__S1__S2_Test[size];
            LLLLLL_Result[] rs = new LLLLLL_Result[size];
            for (int c = 0; c < size; c++) {
                L1_L2__L2_L2__S1__S2_Test s = new L1_L2__L2_L2__S1__S2_Test();
                LLLLLL_Result r = new LLLLLL_Result();
                rs[c] = r;
                ss[c] = s;
            }

            // The four threads share the same ss and rs arrays, so instance c receives a call from
            // every actor.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            final LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            final LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            final LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            // If a join is interrupted, that thread's byte count is not added to results[0] and
            // its purge is skipped; the code then moves on to the next thread.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException e) {
            }
            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException e) {
            }
            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException e) {
            }
            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException e) {
            }

            // arbiter runs on each pair only after all four joins, and every pair is run through
            // arbiter before any of them is recorded.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }
            for (int c = 0; c < size; c++) {
                counter.record(rs[c], 1);
            }

            long stopTime = System.nanoTime();
            long stopAlloc = org.openjdk.evbelix.vm.AllocProfileSupport.getAllocatedBytes();

            // Adds the byte delta for the whole run, including building the arrays, on top of the
            // per-thread deltas already summed into results[0]. results[1] receives the wall time
            // from before the allocation to after the last record.
            results[0] += (stopAlloc - startAlloc);
            results[1] += (stopTime - startTime);
        }
    }

    /**
     * Passes an estimator bound to this counter to the config, so any pairs the sizing run records
     * land in the same counter the sanity check received.
     */
    private void evbelix_sanityCheck_Resource(Counter<LLLLLL_Result> counter) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(counter));
    }


    /**
     * Returns the started workers without joining them; their counters come from
     * CounterThread.internalRun. For example, strideSize 10 and strideCount 5 give 50 pairs, and
     * each worker passes through the arrays in five strides per round.
     */
    @Override
    public ArrayList<CounterThread<LLLLLL_Result>> internalRun() {
        // trampoline to real iteration
        int size = config.strideSize * config.strideCount;
        L1_L2__L2_L2__S1__S2_Test[] ss = new L1_L2__L2_L2__S1__S2_Test[size];
        LLLLLL_Result[] rs = new LLLLLL_Result[size];
        for (int c = 0; c < size; c++) {
            L1_L2__L2_L2__S1__S2_Test s = new L1_L2__L2_L2__S1__S2_Test();
            LLLLLL_Result r = new LLLLLL_Result();
            rs[c] = r;
            ss[c] = s;
        }

        // The first WorkerSync is built with stopping false and 4 as its count argument.
        // control.stopping is reset so that any WorkerSync a worker builds before the sleep ends
        // also carries false.
        workerSync = new WorkerSync(false, 4, config.spinLoopStyle);
        control.stopping = false;

        // A failed bind is ignored, and the run continues without affinity.
        if (config.localAffinity) {
            try {
                org.openjdk.evbelix.os.AffinitySupport.tryBind();
            } catch (Exception e) {
                // fall-though
            }
        }

        ArrayList<CounterThread<LLLLLL_Result>> list = new ArrayList<>(4);
        // The s argument is null; the workers take each instance from ss instead.
        list.add(new EvbelixThread_actor1(ss, rs, null));
        list.add(new EvbelixThread_actor2(ss, rs, null));
        list.add(new EvbelixThread_actor3(ss, rs, null));
        list.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread t : list) {
            t.start();
        }

        // When config.time is 0 or negative there is no sleep, and the stop request is made right
        // away. Because the first WorkerSync was built with stopping false, the workers still
        // finish at least one full round and one reinit before a stopping sync can reach them.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
            }
        }

        // The workers do not read this flag directly; it reaches them only when the next
        // WorkerSync is built with control.stopping. The round already under way runs to its end.
        control.stopping = true;
        return list;
    }

    /**
     * Final consume for worker c_tid: runs arbiter on its quarter of the pairs and records each
     * result once, without resetting them. The bounds use int arithmetic: with size 10, the slices
     * for threads 0 to 3 are [0,2), [2,5), [5,7) and [7,10). They cover every index exactly once
     * because the bounds never decrease and the last bound equals size. The products stay in range
     * only while 4 * size fits in an int.
     */
    public static void evbelix_ni_consume_final(Counter<LLLLLL_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s, int size, int c_tid) {
        int from = (c_tid * size / 4);
        int to = ((c_tid + 1) * size / 4);
        for (int c = from; c < to; c++) {
            LLLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            counter.record(r, 1);
        }
    }

    /**
     * Consume between rounds, over the same quarter that evbelix_ni_consume_final uses, so the
     * four workers touch disjoint indices. For each pair it runs arbiter, records the result, and
     * then nulls x1, x2 and r1 to r6 so that the next round starts from null fields. The reset
     * comes after record, so the recorded outcome is still this round's.
     */
    public static void evbelix_consume_reinit(Counter<LLLLLL_Result> counter, L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s, int size, int c_tid) {
        int from = (c_tid * size / 4);
        int to = ((c_tid + 1) * size / 4);
        for (int c = from; c < to; c++) {
            LLLLLL_Result r = rs[c];
            s = ss[c];
            s.arbiter(r);
            s.x1 = null;
            s.x2 = null;
            counter.record(r, 1);
            r.r1 = null;
            r.r2 = null;
            r.r3 = null;
            r.r4 = null;
            r.r5 = null;
            r.r6 = null;
        }
    }

    /**
     * This is an inner class, so it reads the enclosing runner's config, workerSync and control.
     * It binds to affinity slot 0 and consumes slice 0 of the arrays.
     */
    public class EvbelixThread_actor1 extends CounterThread<LLLLLL_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test s;

        public EvbelixThread_actor1(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLLL_Result> internalRun() {
            return iteration_actor1();
        }

        /**
         * Loops over rounds. Each round reads workerSync once, calls actor1 on every pair one
         * stride at a time, then either does the final consume and leaves, or consumes with reset
         * and joins the WorkerSync handoff. The returned counter holds only the results from slice
         * 0.
         */
        private org.openjdk.evbelix.util.Counter<LLLLLL_Result> iteration_actor1() {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start = 0;
            int end = size;

            Counter<LLLLLL_Result> counter = new Counter();
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[0]);

            while (true) {
                WorkerSync sync = workerSync;
                int localCount = 0;

                // start + k * stride never passes end, because size is an exact multiple of
                // stride; every chunk therefore stays inside the arrays.
                for (int c = start; c < end; c += stride) {
                    iteration_stride_actor1(c, c + stride);
                    // The checkpoint value grows by 4 per stride. With strideCount 3, the values
                    // passed are 4, 8 and 12.
                    localCount += 4;
                    sync.awaitCheckpoint(localCount);
                }

                // stopping is read from the sync cached for this round, not from control.stopping,
                // so a stop takes effect only in a round whose WorkerSync was built after
                // control.stopping became true.
                if (sync.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, size, 0);
                    break;

                } else {

                    // trampoline to real consume
                    evbelix_consume_reinit(counter, ss, rs, null, size, 0);
                    // Only a worker whose tryStartUpdate returns true builds the next WorkerSync,
                    // copying the current control.stopping into it. Every worker, that one
                    // included, then calls postUpdate on the old sync.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();

                }
            }
            return counter;
        }


        /**
         * Calls actor1 on each instance in [start, end) with its paired result.
         */
        private void iteration_stride_actor1(int start, int end) {
            // explicit iteration over each test instance
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                // trap time
                int trap = r.evbelix_trap;
                // invoke real actor
                s.actor1(r);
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
     * Same round loop as the actor1 worker, using affinity slot 1 and consume slice 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<LLLLLL_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test s;

        public EvbelixThread_actor2(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLLL_Result> internalRun() {
            return iteration_actor2();
        }

        /**
         * Runs actor2 over every pair in each round; the returned counter holds only slice 1's
         * results.
         */
        private org.openjdk.evbelix.util.Counter<LLLLLL_Result> iteration_actor2() {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start = 0;
            int end = size;

            Counter<LLLLLL_Result> counter = new Counter();
            // Slot 1 of the affinity map belongs to this worker. It is used only when
            // localAffinity is set.
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[1]);

            while (true) {
                WorkerSync sync = workerSync;
                int localCount = 0;

                for (int c = start; c < end; c += stride) {
                    iteration_stride_actor2(c, c + stride);
                    localCount += 4;
                    sync.awaitCheckpoint(localCount);
                }

                if (sync.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, size, 1);
                    break;

                } else {

                    // trampoline to real consume
                    evbelix_consume_reinit(counter, ss, rs, null, size, 1);
                    // The update race works as in the actor1 worker: one successful tryStartUpdate
                    // builds the replacement, and every worker calls postUpdate.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();

                }
            }
            return counter;
        }


        /**
         * Calls actor2 on each instance in [start, end) with its paired result.
         */
        private void iteration_stride_actor2(int start, int end) {
            // explicit iteration over each test instance
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                L1_L2__L2_L2__S1__S2_Test s = ss[c];
                LLLLLL_Result r = rs[c];
                // trap time
                int trap = r.evbelix_trap;
                // invoke real actor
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
     * Same round loop as the other workers, using affinity slot 2 and consume slice 2; actor3
     * takes no result.
     */
    public class EvbelixThread_actor3 extends CounterThread<LLLLLL_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test s;

        public EvbelixThread_actor3(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLLL_Result> internalRun() {
            return iteration_actor3();
        }

        /**
         * Runs actor3 over every instance in each round. Arbiter and record still cover slice 2 of
         * the results.
         */
        private org.openjdk.evbelix.util.Counter<LLLLLL_Result> iteration_actor3() {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start = 0;
            int end = size;

            Counter<LLLLLL_Result> counter = new Counter();
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[2]);

            while (true) {
                WorkerSync sync = workerSync;
                int localCount = 0;

                for (int c = start; c < end; c += stride) {
                    iteration_stride_actor3(c, c + stride);
                    localCount += 4;
                    sync.awaitCheckpoint(localCount);
                }

                if (sync.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, size, 2);
                    break;

                } else {

                    // trampoline to real consume
                    evbelix_consume_reinit(counter, ss, rs, null, size, 2);
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();

                }
            }
            return counter;
        }


        /**
         * Calls actor3 on instances [start, end) only; the result array is not touched in this
         * loop.
         */
        private void iteration_stride_actor3(int start, int end) {
            // explicit iteration over each test instance
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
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
     * Same round loop as the other workers, using affinity slot 3 and consume slice 3, the last
     * slice, which ends at size.
     */
    public class EvbelixThread_actor4 extends CounterThread<LLLLLL_Result> {
        L1_L2__L2_L2__S1__S2_Test[] ss;
        LLLLLL_Result[] rs;
        L1_L2__L2_L2__S1__S2_Test s;

        public EvbelixThread_actor4(L1_L2__L2_L2__S1__S2_Test[] ss, LLLLLL_Result[] rs, L1_L2__L2_L2__S1__S2_Test s) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public org.openjdk.evbelix.util.Counter<LLLLLL_Result> internalRun() {
            return iteration_actor4();
        }

        /**
         * Runs actor4 over every instance in each round. The returned counter holds only slice 3's
         * results.
         */
        private org.openjdk.evbelix.util.Counter<LLLLLL_Result> iteration_actor4() {
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;

            int size = config.strideSize * config.strideCount;
            int stride = config.strideSize;
            int start = 0;
            int end = size;

            Counter<LLLLLL_Result> counter = new Counter();
            if (config.localAffinity) org.openjdk.evbelix.os.AffinitySupport.bind(config.localAffinityMap[3]);

            while (true) {
                WorkerSync sync = workerSync;
                int localCount = 0;

                for (int c = start; c < end; c += stride) {
                    iteration_stride_actor4(c, c + stride);
                    localCount += 4;
                    sync.awaitCheckpoint(localCount);
                }

                if (sync.stopping) {

                    evbelix_ni_consume_final(counter, ss, rs, null, size, 3);
                    break;

                } else {

                    // trampoline to real consume
                    evbelix_consume_reinit(counter, ss, rs, null, size, 3);
                    // Same handoff as in the other workers: the replacement sync takes
                    // control.stopping at the moment it is built.
                    if (sync.tryStartUpdate()) {
                        workerSync = new WorkerSync(control.stopping, 4, config.spinLoopStyle);
                    }
                    sync.postUpdate();

                }
            }
            return counter;
        }


        /**
         * Calls actor4 on instances [start, end); like actor3, it takes no result.
         */
        private void iteration_stride_actor4(int start, int end) {
            // explicit iteration over each test instance
            L1_L2__L2_L2__S1__S2_Test[] ss = this.ss;
            LLLLLL_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor4();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }
}
