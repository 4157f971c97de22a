/*
 * Runs a four-actor concurrency test over S1__S1_L2__S2__S2_L1_Test objects. Each actor calls its
 * own method on every object, then arbiter fills an IIII_Result that is tallied in a Counter.
 * sanityCheck runs first: it runs the four actors once on a single object, then lets a
 * ResourceEstimator measure one batch while config adjusts its stride count. internalRun then
 * builds strideSize times strideCount objects and starts four workers that sweep them stride by
 * stride, meeting at the shared volatile workerSync after each stride. After config.time
 * milliseconds it sets control.stopping, and each worker tallies and resets its own quarter
 * between rounds until it meets a stopping sync and returns its Counter.
 */
package org.openjdk.evbelix.tests.seqcst.sync;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.IIII_Result;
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

public final class S1__S1_L2__S2__S2_L1_Test_jcstress extends Runner<org.openjdk.evbelix.infra.results.IIII_Result> {

    /**
     * Shared by all four workers. Each worker reads it at the top of every round, and the worker
     * that wins tryStartUpdate replaces it, so it is volatile to let the other workers see the new
     * instance.
     */
    volatile WorkerSync workerSync;


    public S1__S1_L2__S2__S2_L1_Test_jcstress(ForkedTestConfig config) {
        super(config);
    }


    @Override
    public void sanityCheck(Counter<IIII_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    /**
     * Runs actor1 once on the shared object s; actor1 takes no result, so r is only held here.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;


        public EvbelixThread_APICheck_actor1(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor1();
        }


        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * Same shape as the actor1 thread, but it hands actor2 the shared result r, which is the same
     * IIII_Result that arbiter later fills.
     */
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;


        public EvbelixThread_APICheck_actor2(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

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
     * Runs actor3 once on the shared object; like actor1, this call takes no result.
     */
    private static class EvbelixThread_APICheck_actor3 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;


        public EvbelixThread_APICheck_actor3(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor3");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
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
     * Hands actor4 the shared result r, the same instance the actor2 thread receives.
     */
    private static class EvbelixThread_APICheck_actor4 extends VoidThread {
        S1__S1_L2__S2__S2_L1_Test t;
        S1__S1_L2__S2__S2_L1_Test s;
        org.openjdk.evbelix.infra.results.IIII_Result r;


        public EvbelixThread_APICheck_actor4(S1__S1_L2__S2__S2_L1_Test t, S1__S1_L2__S2__S2_L1_Test s, org.openjdk.evbelix.infra.results.IIII_Result r) {
            super("EvbelixThread_APICheck_actor4");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        public void internalRun() {
            s.actor4(r);
        }


        @Override
        public void purge() {
            this.t = null;
            this.s = null;
            this.r = null;
        }
    }

    /**
     * All four threads share one test object and one result, so the actor methods and arbiter each
     * run exactly once, and the single result is recorded with count 1.
     */
    private void evbelix_sanityCheck_API(Counter<IIII_Result> cnt) throws Throwable {
        S1__S1_L2__S2__S2_L1_Test iobj = new S1__S1_L2__S2__S2_L1_Test();
        org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();

        // Only s and r are read by the threads' internalRun; the first argument is passed as null.
        VoidThread t1 = new EvbelixThread_APICheck_actor1(null, iobj, r);
        VoidThread t2 = new EvbelixThread_APICheck_actor2(null, iobj, r);
        VoidThread t3 = new EvbelixThread_APICheck_actor3(null, iobj, r);
        VoidThread t4 = new EvbelixThread_APICheck_actor4(null, iobj, r);

        // All four threads start before any join, so the actors can overlap on the shared object.
        t1.start();
        t2.start();
        t3.start();
        t4.start();

        // Joins in actor order and rethrows the first throwable found in that order; when one is
        // thrown, the threads after it are neither joined nor purged here.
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

        t4.join();
        if (t4.throwable() != null) {
            throw t4.throwable();
        }
        t4.purge();

        // arbiter runs only after all four joins, so by the happens-before of Thread.join it sees
        // every actor's writes.
        iobj.arbiter(r);
        cnt.record(r, 1);
    }

    /**
     * Static: it gets the batch arrays through its constructor and needs nothing from the runner.
     * internalRun returns the allocated-bytes delta around its loop, and runWith adds that delta
     * into results[0].
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss,rs,size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        /**
         * Calls actor1 on indexes 0 to size minus 1; runWith builds both arrays with exactly size
         * elements.
         */
        private void evbelix_check_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            int count = size;
            for (int c = 0; c < count; c++) {
                ss[c].actor1();
            }
        }


        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Passes each object the result at the same index, so rs[c] pairs with ss[c] when runWith
     * later arbitrates.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss,rs,size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            int count = size;
            for (int c = 0; c < count; c++) {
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
     * Same as the actor1 check thread, but it calls actor3.
     */
    private static class EvbelixThread_ResourceCheck_actor3 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor3");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor3(ss,rs,size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            int count = size;
            for (int c = 0; c < count; c++) {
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
     * Same as the actor2 check thread, but it calls actor4 with the result at each index.
     */
    private static class EvbelixThread_ResourceCheck_actor4 extends LongThread {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        int size;


        public EvbelixThread_ResourceCheck_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor4");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        public long internalRun() {
            long start = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor4(ss,rs,size);
            long end = AllocProfileSupport.getAllocatedBytes();
            return end - start;
        }

        private void evbelix_check_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, int size) {
            int count = size;
            for (int c = 0; c < count; c++) {
                ss[c].actor4(rs[c]);
            }
        }


        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
        }
    }

    /**
     * Passed to config.adjustStrideCount, which calls runWith with a batch size and a results
     * array. Slot 0 collects allocated bytes and slot 1 collects elapsed nanoseconds, and both are
     * added to rather than overwritten, so repeated calls accumulate.
     */
    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<IIII_Result> cnt;

        public TestResourceEstimator(Counter<IIII_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int size, long[] results) {
            // Measurement starts before the objects are created, so building the batch counts
            // toward both totals.
            long startNano = System.nanoTime();
            long startAlloc = AllocProfileSupport.getAllocatedBytes();

            // One fresh object and result per index. With size 0 the arrays are empty and every
            // loop is skipped, so only the timing and allocation deltas of this thread are added.
            S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[size];
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[size];
            for (int c = 0; c < size; c++) {
                S1__S1_L2__S2__S2_L1_Test s = new S1__S1_L2__S2__S2_L1_Test();
                org.openjdk.evbelix.infra.results.IIII_Result r = new org.openjdk.evbelix.infra.results.IIII_Result();
                ss[c] = s;
                rs[c] = r;
            }

            // All four threads share the same arrays, so every actor touches every index, as in
            // the main run.
            LongThread t1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, size);
            LongThread t2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, size);
            LongThread t3 = new EvbelixThread_ResourceCheck_actor3(ss, rs, size);
            LongThread t4 = new EvbelixThread_ResourceCheck_actor4(ss, rs, size);

            t1.start();
            t2.start();
            t3.start();
            t4.start();

            // An InterruptedException while joining skips that thread's result and its purge, so
            // results[0] then lacks that thread's bytes; the later threads are still joined.
            try {
                t1.join();
                results[0] += t1.result();
                t1.purge();
            } catch (InterruptedException ignore) {
                // do nothing
            }

            try {
                t2.join();
                results[0] += t2.result();
                t2.purge();
            } catch (InterruptedException ignore) {
                // do nothing
            }

            try {
                t3.join();
                results[0] += t3.result();
                t3.purge();
            } catch (InterruptedException ignore) {
                // do nothing
            }

            try {
                t4.join();
                results[0] += t4.result();
                t4.purge();
            } catch (InterruptedException ignore) {
                // do nothing
            }

            // Runs after every join, so each object has been through all four actors before its
            // arbiter runs.
            for (int c = 0; c < size; c++) {
                ss[c].arbiter(rs[c]);
            }

            // Recording is a separate pass after all arbiters, and each result is counted once.
            for (int c = 0; c < size; c++) {
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                cnt.record(r, 1);
            }

            long endNano = System.nanoTime();
            long endAlloc = AllocProfileSupport.getAllocatedBytes();

            // results[0] ends up with the four per-thread deltas plus this thread's own delta over
            // the whole call. results[1] gets the span from before setup to after recording.
            results[0] += (endAlloc - startAlloc);
            results[1] += (endNano - startNano);
        }
    }

    /**
     * The estimator records into the same cnt, so results from the resource run are tallied
     * together with the API check result.
     */
    private void evbelix_sanityCheck_Resource(Counter<IIII_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    /**
     * Returns the four started workers while they are still running, after sleeping config.time
     * milliseconds and then setting control.stopping; each worker returns its own Counter once a
     * stopping sync reaches it.
     */
    @Override
    public ArrayList<CounterThread<org.openjdk.evbelix.infra.results.IIII_Result>> internalRun() {
        // This many test objects and results are made once and reused across rounds through the
        // reset in evbelix_consume_reinit.
        int totalCount = config.strideSize * config.strideCount;

        // The arrays are shared by all four workers, and every actor touches every index of them.
        S1__S1_L2__S2__S2_L1_Test[] ss = new S1__S1_L2__S2__S2_L1_Test[totalCount];
        org.openjdk.evbelix.infra.results.IIII_Result[] rs = new org.openjdk.evbelix.infra.results.IIII_Result[totalCount];
        for (int c = 0; c < totalCount; c++) {
            ss[c] = new S1__S1_L2__S2__S2_L1_Test();
            rs[c] = new org.openjdk.evbelix.infra.results.IIII_Result();
        }

        // false sits in the argument where workers later pass control.stopping, and 4 is the
        // number of workers started below.
        workerSync = new WorkerSync(false, 4, this.config.spinLoopStyle);
        // Cleared before the workers start, because they copy this flag into every WorkerSync they
        // create.
        control.stopping = false;

        // A failed bind is ignored, and the run continues without binding this thread.
        if (this.config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // ignore
            }
        }

        ArrayList<CounterThread<IIII_Result>> r = new ArrayList<>(4);
        // Every worker gets the same arrays and a null helper. A worker's position in this list
        // matches the quarter index it passes to the consume methods and its slot in
        // localAffinityMap.
        r.add(new EvbelixThread_actor1(ss, rs, null));
        r.add(new EvbelixThread_actor2(ss, rs, null));
        r.add(new EvbelixThread_actor3(ss, rs, null));
        r.add(new EvbelixThread_actor4(ss, rs, null));

        for (CounterThread<IIII_Result> t : r) {
            t.start();
        }

        // With config.time of zero or less the sleep is skipped, and stopping is set at once.
        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // Workers see this only through the next WorkerSync they create, so each finishes the
        // round in progress and one more round before returning.
        control.stopping = true;
        return r;
    }

    /**
     * Arbitrates and records the quarter owned by worker c1 without resetting anything, because no
     * round follows. Integer division gives four contiguous ranges: with totalCount 10 the workers
     * take 0 to 2, 2 to 5, 5 to 7 and 7 to 10, so every index is covered once even when totalCount
     * is not a multiple of 4.
     */
    public static void evbelix_ni_consume_final(Counter<IIII_Result> cnt, S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper, int totalCount, int c1) {
        int start = c1 * totalCount / 4;
        int end = (c1 + 1) * totalCount / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            ss[c].arbiter(r);
            cnt.record(r, 1);
        }
    }

    /**
     * For each index it runs arbiter, zeroes the object's x1 and x2, records the result and then
     * zeroes r1 to r4, so the next round starts from zeroed fields in both objects.
     */
    public static void evbelix_consume_reinit(Counter<IIII_Result> cnt, S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper, int totalCount, int c1) {
        // This uses the same partition as evbelix_ni_consume_final, so both passes cover
        // identical ranges per thread.
        int start = c1 * totalCount / 4;
        int end = (c1 + 1) * totalCount / 4;
        for (int c = start; c < end; c++) {
            org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
            S1__S1_L2__S2__S2_L1_Test s = ss[c];
            // arbiter runs before any zeroing, so it sees the values of this round.
            s.arbiter(r);
            s.x1 = 0;
            s.x2 = 0;

            // Recorded before r1 to r4 are cleared, so the tally takes this round's result.
            cnt.record(r, 1);
            r.r1 = 0; r.r2 = 0; r.r3 = 0; r.r4 = 0;
        }
    }
    /**
     * A non-static inner class, because each round it reads config, control and workerSync from
     * the enclosing runner. It calls actor1 on its strides and owns quarter 0 when tallying.
     */
    public class EvbelixThread_actor1 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test helper;


        public EvbelixThread_actor1(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.helper = helper;
        }


        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        /**
         * Each round sweeps all totalCount objects in strides and waits at the shared sync after
         * each stride. With strideSize 100 and strideCount 5 it makes five strides and awaits
         * checkpoints 4, 8, 12, 16 and 20; the step of 4 matches the four workers.
         */
        private Counter<IIII_Result> evbelix_iteration_actor1() {

            // Taken from config rather than from ss.length; it matches the arrays because
            // internalRun sized them with the same product.
            final int totalCount = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize * S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[0]);
            }
            while (true) {
                // Read once per round, so every stride and the stop check of this round use the
                // same sync even after another worker replaces the field.
                WorkerSync sync = S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                // totalCount is strideSize times strideCount, so the last stride ends exactly at
                // totalCount and stays inside the arrays.
                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor1(c, c + strideSize);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                // On a stopping sync the worker tallies its quarter and returns; otherwise it
                // tallies and resets that quarter and starts another round.
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, helper, totalCount, 0);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, helper, totalCount, 0);

                // Only the worker that wins tryStartUpdate installs the next sync, built with the
                // current control.stopping. Every worker then calls postUpdate on the old sync
                // before looping back to read the field again.
                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Calls actor1 on indexes start to end minus 1; copying the fields into locals keeps the
         * loop on local variables.
         */
        private void evbelix_stride_actor1(int start, int end) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor1();
            }
        }

        /**
         * Clears the arrays and helper, so a finished worker no longer keeps the run's objects
         * reachable.
         */
        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.helper = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor2, owns quarter 1 and binds to
     * affinity slot 1.
     */
    public class EvbelixThread_actor2 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test helper;


        public EvbelixThread_actor2(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.helper = helper;
        }


        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<IIII_Result> evbelix_iteration_actor2() {

            final int totalCount = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize * S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[1]);
            }
            while (true) {
                WorkerSync sync = S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor2(c, c + strideSize);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, helper, totalCount, 1);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, helper, totalCount, 1);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Passes each object the result at its own index, so results stay paired with objects for
         * the arbiter pass.
         */
        private void evbelix_stride_actor2(int start, int end) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1_L2__S2__S2_L1_Test localS = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int localR1 = r.evbelix_trap;
                localS.actor2(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.helper = null;
        }
    }

    /**
     * Same round structure as the actor1 worker, but it calls actor3, owns quarter 2 and binds to
     * affinity slot 2.
     */
    public class EvbelixThread_actor3 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test helper;


        public EvbelixThread_actor3(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper) {
            super("EvbelixThread_actor3");
            this.ss = ss;
            this.rs = rs;
            this.helper = helper;
        }


        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor3();
        }

        private Counter<IIII_Result> evbelix_iteration_actor3() {

            final int totalCount = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize * S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[2]);
            }
            while (true) {
                WorkerSync sync = S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor3(c, c + strideSize);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, helper, totalCount, 2);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, helper, totalCount, 2);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        private void evbelix_stride_actor3(int start, int end) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                ss[c].actor3();
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.helper = null;
        }
    }

    /**
     * Same round structure as the actor2 worker, but it calls actor4 with each index's result,
     * owns quarter 3 and binds to affinity slot 3.
     */
    public class EvbelixThread_actor4 extends CounterThread<IIII_Result> {
        S1__S1_L2__S2__S2_L1_Test[] ss;
        org.openjdk.evbelix.infra.results.IIII_Result[] rs;
        S1__S1_L2__S2__S2_L1_Test helper;


        public EvbelixThread_actor4(S1__S1_L2__S2__S2_L1_Test[] ss, org.openjdk.evbelix.infra.results.IIII_Result[] rs, S1__S1_L2__S2__S2_L1_Test helper) {
            super("EvbelixThread_actor4");
            this.ss = ss;
            this.rs = rs;
            this.helper = helper;
        }


        public Counter<IIII_Result> internalRun() {
            return evbelix_iteration_actor4();
        }

        private Counter<IIII_Result> evbelix_iteration_actor4() {

            final int totalCount = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize * S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideCount;
            final int strideSize = S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.strideSize;
            Counter<IIII_Result> cnt = new Counter<>();

            if (S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinity) {
                AffinitySupport.bind(S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.localAffinityMap[3]);
            }
            while (true) {
                WorkerSync sync = S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync;
                int checkpoint = 0;

                for (int c = 0; c < totalCount; c += strideSize) {
                    evbelix_stride_actor4(c, c + strideSize);

                    checkpoint += 4;
                    sync.awaitCheckpoint(checkpoint);
                }

                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, helper, totalCount, 3);
                    return cnt;
                }

                evbelix_consume_reinit(cnt, ss, rs, helper, totalCount, 3);

                if (sync.tryStartUpdate()) {
                    S1__S1_L2__S2__S2_L1_Test_jcstress.this.workerSync = new WorkerSync(S1__S1_L2__S2__S2_L1_Test_jcstress.this.control.stopping, 4, S1__S1_L2__S2__S2_L1_Test_jcstress.this.config.spinLoopStyle);
                }
                sync.postUpdate();
            }
        }

        /**
         * Like the actor2 stride, it pairs object and result by index before calling actor4.
         */
        private void evbelix_stride_actor4(int start, int end) {
            S1__S1_L2__S2__S2_L1_Test[] ss = this.ss;
            org.openjdk.evbelix.infra.results.IIII_Result[] rs = this.rs;
            for (int c = start; c < end; c++) {
                S1__S1_L2__S2__S2_L1_Test localS = ss[c];
                org.openjdk.evbelix.infra.results.IIII_Result r = rs[c];
                int localR1 = r.evbelix_trap;
                localS.actor4(r);
            }
        }

        @Override
        public void purge() {
            this.ss = null;
            this.rs = null;
            this.helper = null;
        }
    }

}
